/*
 * Holds a content category read from JSON and keeps the source object, which ProductContent.json
 * writes back.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class ProductContentCategory(val json: SafeJSONObject) {
    var name = json.getStringOrBlank("name")
    var displayName = json.getStringOrBlank("display_name")
    var group = json.getStringOrBlank("group")
    var iconURL = json.getPathUrlOrNull("icon_path")
}
