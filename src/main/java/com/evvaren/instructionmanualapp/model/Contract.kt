/*
 * Parses a contract's id, program name, validity flag, description and actions from JSON,
 * defaulting missing values to 0, blank, false and an empty list.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class Contract(val json: SafeJSONObject) {
    val id: Int = json.getIntOrZero("id")
    val programName: String = json.getStringOrBlank("program_name")
    val isValid: Boolean = json.getBooleanOrFalse("is_valid")
    val description: String = json.getStringOrBlank("description")
    val actions: List<Action> = json.getJSONArray("actions")?.toList { Action(it) } ?: emptyList()
}
