/*
 * Reads one product variation's id, name, model number, image and release date from JSON. The
 * fields are vars, so callers can change them after parsing.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeDate
import com.evvaren.instructionmanualapp.SafeJSONObject

class ProductVariation {
    var variationID: Long
    var name: String
    var modelNumber: String
    var imageURL: String?
    var releasedOn: SafeDate?

    constructor(json: SafeJSONObject) {
        variationID = json.getLongOrZero("id")
        name = json.getStringOrBlank("name")
        modelNumber = json.getStringOrBlank("model_number")
        imageURL = json.getStringOrNull("image_url")
        releasedOn = json.getDateOrNull("released_on")
    }
}
