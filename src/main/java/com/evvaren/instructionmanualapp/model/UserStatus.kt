/*
 * Parses a user's display name and status from JSON, mapping the status text onto a fixed enum.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class UserStatus(json: SafeJSONObject) {
    val json: SafeJSONObject
    val displayName: String
    val status: Status

    enum class Status(val str: String) {
        LINKED("linked"),
        ENROLLED("enrolled"),
        NOT_ENROLLED("not_enrolled"),
        OTHER("other");

        companion object {
            /**
             * The match is exact and case-sensitive, so text such as "Linked" or a blank string
             * becomes OTHER.
             */
            fun from(str: String): Status = values().find { status -> status.str == str } ?: OTHER
        }
    }

    init {
        this.json = json
        displayName = json.getStringOrBlank("display_name")
        status = Status.from(json.getStringOrBlank("status"))
    }
}
