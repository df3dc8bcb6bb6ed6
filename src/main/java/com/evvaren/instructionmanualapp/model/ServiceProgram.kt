/*
 * Parses one service program's id, names and actions from JSON and keeps the raw object; a null
 * "actions" array becomes an empty list.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class ServiceProgram(json: SafeJSONObject) {
    val json: SafeJSONObject
    val id: Int
    val name: String
    val displayName: String
    val actions: List<Action>

    init {
        this.json = json
        id = json.getIntOrZero("id")
        name = json.getStringOrBlank("name")
        displayName = json.getStringOrBlank("display_name")
        actions = json.getJSONArray("actions")?.toList { Action(it) } ?: emptyList()
    }
}
