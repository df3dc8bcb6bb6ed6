/*
 * Pickup details read from JSON; as a data class, equality depends only on json.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

data class ProductContentPickUp(val json: SafeJSONObject) {
    val imageUrl = json.getPathUrlOrBlank("image_path")
    val provider = json.getStringOrBlank("provider")
}
