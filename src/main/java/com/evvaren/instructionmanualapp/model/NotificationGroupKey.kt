/*
 * Identifies a notification group by a map of string pairs read from JSON or a JSON string;
 * equality and hashing follow the map, so keys with the same pairs match, and toString writes the
 * pairs back as JSON.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

import org.json.JSONException

class NotificationGroupKey private constructor(
    val data: Map<String, String>
) {
    /**
     * Collects each pair that forEachString yields into a mutable map, then copies it into a
     * read-only map.
     */
    constructor(json: SafeJSONObject) : this(
        mutableMapOf<String, String>().also { d ->
            json.forEachString { key, value ->
                d[key] = value
            }
        }.toMap()
    )

    /**
     * A string that fails to parse surfaces as JSONException.
     */
    @Throws(JSONException::class)
    constructor(str: String) : this(SafeJSONObject(str))

    override fun equals(other: Any?): Boolean {
        return other is NotificationGroupKey && data == other.data
    }

    override fun hashCode(): Int {
        return data.hashCode()
    }

    override fun toString(): String {
        val json = SafeJSONObject.Builder()
        for ((key, value) in data) {
            json.put(key, value)
        }
        return json.toString()
    }
}
