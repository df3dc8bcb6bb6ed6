/*
 * Writes a UserRole into JSON as "Analyst" or "User"; reading one from a JSON object always throws
 * UnsupportedOperationException.
 */
package com.garvimex.sdk.support.remote

import app.choice.UserRole
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class ZaltaRoStateChangeInitiatorJsonAdapter {
    @FromJson
    fun fromJson(map: Map<String, Any>): UserRole {
        throw UnsupportedOperationException()
    }

    @ToJson
    fun toJson(initiator: UserRole): String {
        return when (initiator) {
            UserRole.ANALYST -> "Analyst"
            UserRole.USER -> "User"
        }
    }
}
