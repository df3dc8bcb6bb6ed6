/*
 * Wraps a flat string map, read from JSON string entries plus an optional category group name, as
 * a key whose equality and hash use only that map.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject
import org.json.JSONException

class ArticleGroupKey private constructor(val data: Map<String, String>) {

    constructor(json: SafeJSONObject, categoryGroup: ProductCategoryGroup?) : this(
        LinkedHashMap<String, String>().also { map ->
            json.forEachString { key, value -> map[key] = value }
            if (categoryGroup != null)
                // Added after the JSON entries, so it replaces any category_group string already
                // read.
                map["category_group"] = categoryGroup.name
        }.toMap()
    )

    @Throws(JSONException::class)
    constructor(str: String) : this(
        LinkedHashMap<String, String>().also { map ->
            SafeJSONObject(str).forEachString { key, value -> map[key] = value }
        }.toMap()
    )

    /**
     * Map equality ignores insertion order, so keys with the same entries match regardless of read
     * order.
     */
    override fun equals(other: Any?): Boolean =
        other is ArticleGroupKey && data == other.data

    override fun hashCode(): Int = data.hashCode()

    override fun toString(): String =
        SafeJSONObject.Builder()
            .apply { data.forEach { (key, value) -> put(key, value) } }
            .toString()

}
