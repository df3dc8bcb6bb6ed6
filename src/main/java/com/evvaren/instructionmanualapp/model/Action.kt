/*
 * Holds a named URL read from the name and url JSON keys.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class Action(val json: SafeJSONObject) {
    val name = json.getStringOrBlank("name")
    val url = json.getStringOrBlank("url")
}
