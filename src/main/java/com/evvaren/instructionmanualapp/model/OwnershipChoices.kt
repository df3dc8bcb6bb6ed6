/*
 * Reads the optional lines and smkls string lists from JSON, each null when its array is absent.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class OwnershipChoices(val json: SafeJSONObject) {
    val lines = json.getJSONArray("lines")?.toStringList()
    val smkls = json.getJSONArray("smkls")?.toStringList()
}
