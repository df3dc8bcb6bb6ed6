/*
 * Writes a PermissionState into JSON as a plain string label; reading a PermissionState from a
 * JSON object always throws UnsupportedOperationException.
 */
package com.garvimex.sdk.support.core.permissions.gateways

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import permission2.PermissionState

class PermissionStateJsonAdapter {
    @FromJson
    fun fromJson(map: Map<String, Any>): PermissionState {
        throw UnsupportedOperationException()
    }

    @ToJson
    fun toJson(state: PermissionState): String {
        // Both denied states share the "Denied" label.
        return when (state) {
            PermissionState.GRANTED -> "Granted"
            PermissionState.DENIED_INDEFINITELY,
            PermissionState.DENIED -> "Denied"
        }
    }
}
