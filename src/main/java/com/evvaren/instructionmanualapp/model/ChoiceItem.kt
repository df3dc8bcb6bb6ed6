/*
 * Pairs a stored value with its display text; toString returns the display text, so anything
 * showing the item as a string shows the label, not the value.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class ChoiceItem(val value: String, val displayValue: String) {

    override fun toString(): String {
        return displayValue
    }

    constructor(json: SafeJSONObject) : this(
        value = json.getStringOrBlank("value"),
        displayValue = json.getStringOrBlank("display_value")
    )
}
