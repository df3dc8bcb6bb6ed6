/*
 * Holds one accordion section's display settings, built directly or from a SafeJSONObject whose
 * snake_case keys map onto the fields.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class AccordionGroup(
    val index: Int,
    val name: String,
    val displayName: String,
    val imageUrl: String?,
    val empty: String,
    val backGroundColor: String,
    val barType: String,
    val textColor: String,
    val orderBy: List<String>
) {

    companion object {
        /**
         * Mutable and read on each JSON parse, so reassigning it changes only groups built
         * afterwards.
         */
        var DEFAULT_ACCORDION_BAR_TYPE = "small"
    }

    constructor(index: Int, json: SafeJSONObject): this(
        index = index,
        name = json.getStringOrBlank("name"),
        displayName = json.getStringOrBlank("display_name"),
        imageUrl = json.getStringOrNull("image_url"),
        empty = json.getStringOrBlank("empty"),
        backGroundColor = json.getStringOrBlank("background_color"),
        barType = json.getStringOrNull("bar_type") ?: DEFAULT_ACCORDION_BAR_TYPE,
        textColor = json.getStringOrBlank("text_color"),
        orderBy = json.getJSONArray("order_by")?.toStringList() ?: emptyList()
    )

}
