/*
 * Turns a JSON object's entries into an immutable map key whose equality and hash depend only on
 * those pairs, not on their order.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject
import org.json.JSONException

class OwnershipGroupKey private constructor(val data: Map<String, String>) {
    constructor(json: SafeJSONObject): this(mutableMapOf<String, String>().also { data ->
        json.forEachString { k, v -> data[k] = v }
    }.toMap())

    /**
     * Parses str as JSON and is declared to throw JSONException when the text does not parse.
     */
    @Throws(JSONException::class)
    constructor(str: String): this(SafeJSONObject(str))

    override fun equals(other: Any?) = other is OwnershipGroupKey && data == other.data

    override fun hashCode() = data.hashCode()

    override fun toString() = SafeJSONObject.Builder().also { builder ->
        data.entries.map { entry -> builder.put(entry.key, entry.value) }
    }.toString()
}
