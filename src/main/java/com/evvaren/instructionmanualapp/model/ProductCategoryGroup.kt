/*
 * Category group read from JSON. As a data class, its equality depends only on json.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

data class ProductCategoryGroup(val json: SafeJSONObject) {
    /**
     * Renames the generated getter to nameValue so it does not clash with the explicit getName().
     */
    @get:JvmName("nameValue")
    val name: String = json.getStringOrBlank("name")
    fun getName() = name
    val displayName: String = json.getStringOrBlank("display_name")
    val color: Int? = json.getColorOrNull("color")
}
