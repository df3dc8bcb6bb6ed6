/*
 * Writes a ToggleState into JSON as the label "On" or "Off"; reading one from a JSON object always
 * throws UnsupportedOperationException.
 */
package com.garvimex.sdk.support.remote

import app.choice.ToggleState
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class FlashlightActionJsonAdapter {
    @FromJson
    fun fromJson(map: Map<String, Any>): ToggleState {
        throw UnsupportedOperationException()
    }

    @ToJson
    fun toJson(action: ToggleState): String {
        return when (action) {
            ToggleState.ON -> "On"
            ToggleState.OFF -> "Off"
        }
    }
}
