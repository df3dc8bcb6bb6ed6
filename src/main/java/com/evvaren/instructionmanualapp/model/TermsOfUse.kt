/*
 * Keeps a terms-of-use JSON object together with the type and version strings read from it.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class TermsOfUse {

    val json: SafeJSONObject

    var type: String
    var version: String

    constructor(json: SafeJSONObject) {
        this.json = json

        type = json.getStringOrBlank("type")
        version = json.getStringOrBlank("version")
    }
}
