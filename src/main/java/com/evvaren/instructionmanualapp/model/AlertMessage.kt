/*
 * Reads an alert's id, type, message, extra object, required terms-of-use array and tab name from
 * JSON into mutable properties.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.SafeJSONObject

class AlertMessage(json: SafeJSONObject) {
    var id = json.getLongOrZero("id")
    var type = json.getStringOrNull("type")
    var message = json.getStringOrBlank("message")
    var extra = json.getJSONObject("extra")
    var requirements = json.getJSONArray("required_terms_of_uses")
    var tabName = json.getStringOrNull("tab_name")
}
