/*
 * Holds one page of product search results parsed from a JSON response, along with the flags and
 * texts that response carries for the search and for filling a request.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.SafeJSONObject

class ProductSearchResult {
    val products: SafeJSONArray?
    val moreItems: Boolean
    val message: String?
    val imageUrl: String?
    val fillRequestMessage: String?
    val fillRequestImage: String?
    val supportsRequest: Boolean

    constructor(json: SafeJSONObject) {
        products = json.getJSONArray("products")
        moreItems = json.getBooleanOrFalse("more_items")
        message = json.getStringOrNull("message")
        imageUrl = json.getPathUrlOrNull("image_url")
        fillRequestMessage = json.getStringOrNull("fill_request_message")
        fillRequestImage = json.getStringOrNull("fill_request_image")
        supportsRequest = json.getBooleanOrFalse("supports_request")
    }

    /**
     * Builds a JSON object holding only "message" and passes it to the main constructor, so every
     * other field is read from keys that are absent.
     */
    constructor(message: String) : this(SafeJSONObject.Builder().put("message", message).build())
}
