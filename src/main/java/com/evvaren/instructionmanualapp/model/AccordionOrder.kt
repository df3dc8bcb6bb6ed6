/*
 * Parses a named accordion order, turning its groups array into AccordionGroup objects looked up
 * by name, plus their names in array order.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class AccordionOrder(val json: SafeJSONObject) {

    companion object {
        private const val KEY_NAME = "name"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_GROUPS = "groups"
    }

    val name = json.getStringOrBlank(KEY_NAME)
    val displayName = json.getStringOrBlank(KEY_DISPLAY_NAME)

    val accordionGroups: Map<String, AccordionGroup>
    val sortedKeys: List<String>

    init {
        var index = 0
        // Indices start at 1 because ++index runs before each AccordionGroup is built, so three
        // groups get 1, 2 and 3.
        val groups = json.getJSONArray(KEY_GROUPS)?.toList { AccordionGroup(++index, it) } ?: emptyList()
        accordionGroups = groups.map { it.name to it }.toMap()
        sortedKeys = groups.map { it.name }
    }

}
