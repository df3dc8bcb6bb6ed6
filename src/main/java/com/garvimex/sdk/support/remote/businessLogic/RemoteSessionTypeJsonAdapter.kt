/*
 * Writes a ShareType into JSON as a readable label such as "Camera share"; reading one from a JSON
 * object always throws UnsupportedOperationException.
 */
package com.garvimex.sdk.support.remote.businessLogic

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import app.remote.ShareType

class RemoteSessionTypeJsonAdapter {
    @FromJson
    fun fromJson(map: Map<String, Any>): ShareType {
        throw UnsupportedOperationException()
    }

    @ToJson
    fun toJson(sessionType: ShareType): String {
        return when (sessionType) {
            ShareType.CAMERA_SHARE -> "Camera share"
            ShareType.SCREEN_SHARE -> "Screen share"
        }
    }
}
