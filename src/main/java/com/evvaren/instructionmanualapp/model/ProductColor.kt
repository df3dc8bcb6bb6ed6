/*
 * One colour option of a product: its name, an optional RGB colour and an optional image URL.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class ProductColor(json: SafeJSONObject) {
    var name = json.getStringOrBlank("name")
    var color: Int? = json.getColorOrNull("rgb")
    var imageURL: String? = json.getStringOrNull("image_url")
}
