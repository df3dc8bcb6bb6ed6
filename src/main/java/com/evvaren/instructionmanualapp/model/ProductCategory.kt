/*
 * Reads a product's category details from the product's top-level JSON. Order, colour and group
 * come from flat keys, while name and display name come from the nested "category" object.
 */
package com.evvaren.instructionmanualapp.model

import android.graphics.Color

import com.evvaren.instructionmanualapp.SafeJSONObject

class ProductCategory(val json: SafeJSONObject) {
    val order: Long
    val color: Int
    val group: String
    val name: String
    val displayName: String

    init {
        order = json.getLongOrZero("category_order")
        // Falls back to Color.TRANSPARENT when no colour is read.
        color = json.getColorOrNull("category_color") ?: Color.TRANSPARENT
        group = json.getStringOrBlank("category_group")
        // A missing "category" object yields "" for both name and displayName.
        name = json.getJSONObject("category")?.getStringOrBlank("name") ?: ""
        displayName = json.getJSONObject("category")?.getStringOrBlank("display_name") ?: ""
    }
}
