/*
 * Wraps an org.json JSONArray so callers can read elements as SafeJSONObject, Long or String. The
 * indexed getters and the list converters catch JSONException, log it at debug level and return
 * null, 0L or "" instead. The iteration helpers (first, toList, forEach and the iterator) do not
 * catch it, so an element that is not an object throws to the caller. New arrays are assembled
 * with the nested Builder, whose backing array is shared with whatever build returns.
 */
package com.evvaren.instructionmanualapp

import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SafeJSONArray(internal val jsonArray: JSONArray) {

    /**
     * Parsing is not guarded, so malformed text throws JSONException from this constructor.
     */
    constructor(data: String) : this(JSONArray(data))

    fun length(): Int = jsonArray.length()

    fun getJSONObject(index: Int): SafeJSONObject? =
        try {
            SafeJSONObject(jsonArray.getJSONObject(index))
        } catch (e: JSONException) {
            Log.d(TAG, "JSONObject [$index] not found")
            null
        }

    fun getJSONArray(index: Int): SafeJSONArray? =
        try {
            SafeJSONArray(jsonArray.getJSONArray(index))
        } catch (e: JSONException) {
            Log.d(TAG, "JSONArray [$index] not found")
            null
        }

    fun toLongList(): List<Long> {
        return mutableListOf<Long>().apply {
            for (i in 0 until jsonArray.length()) {
                // An element that getLong cannot convert becomes 0L, so the list is always as long
                // as the array; for example ["7", true] gives [7, 0].
                add(try { jsonArray.getLong(i) } catch (e: JSONException) { Log.d(TAG, "Long [$i] not found"); 0L } )
            }
        }
    }

    fun toStringList(): List<String> {
        return mutableListOf<String>().apply {
            for (i in 0 until jsonArray.length()) {
                // Elements that getString rejects become "", which keeps one entry per index.
                add(try { jsonArray.getString(i) } catch (e: JSONException) { Log.d(TAG, "String [$i] not found"); "" } )
            }
        }
    }

    fun first(action: (SafeJSONObject) -> Unit) {
        if (jsonArray.length() > 0) {
            action(SafeJSONObject(jsonArray.getJSONObject(0)))
        }
    }

    fun<T> toList(action: (SafeJSONObject) -> T): List<T> =
        mutableListOf<T>().apply {
            for (i in 0 until jsonArray.length()) {
                add(action(SafeJSONObject(jsonArray.getJSONObject(i))))
            }
        }

    fun forEach(action: (SafeJSONObject) -> Unit) {
        for (i in 0 until jsonArray.length()) {
            action(SafeJSONObject(jsonArray.getJSONObject(i)))
        }
    }
    
    /**
     * Tries each element as an object, then as a Long, then as a String, and passes the first that
     * fits, or "" if none do. The action must check the runtime type of what it receives.
     */
    fun forEachObject(action: (Any) -> Unit) {
        for (i in 0 until jsonArray.length()) {
            try {
                action(SafeJSONObject(jsonArray.getJSONObject(i)))
            } catch (e: JSONException) {
                try {
                    action(jsonArray.getLong(i))
                } catch (e: JSONException) {
                    try {
                        action(jsonArray.getString(i))
                    } catch (e: JSONException) {
                        action("")
                    }
                }
            }
        }
    }

    /**
     * Lets the array be used in a for loop. next throws JSONException on a non-object element or
     * when called past the end.
     */
    operator fun iterator(): Iterator<SafeJSONObject> = object : Iterator<SafeJSONObject> {
        private var index = 0

        override fun hasNext(): Boolean {
            return index < jsonArray.length()
        }

        override fun next(): SafeJSONObject {
            return SafeJSONObject(jsonArray.getJSONObject(index++))
        }
    }

    /**
     * Always throws, so string templates or logging that touch this wrapper fail at runtime.
     * Builder.toString gives the JSON text.
     */
    override fun toString(): String {
        throw Exception("DO NOT USE SafeJSONArray.toString()!!")
    }

    class Builder (arr: SafeJSONArray? = null) {

        private val jsonArray = JSONArray()

        init {
            // The copy goes through forEach, so the source array must hold only objects.
            arr?.forEach { this.put(it) }
        }
        fun put(value: SafeJSONObject?): Builder {
            jsonArray.put(value?.jsonObject)
            return this
        }

        fun put(value: Long): Builder {
            jsonArray.put(value)
            return this
        }

        fun put(value: String): Builder {
            jsonArray.put(value)
            return this
        }

        fun<T> putIter(iter: Iterable<T>, func: (T) -> SafeJSONObject): Builder {
            for (T in iter) {
                put(func(T))
            }
            return this
        }

        fun<T> putIter(iter: Array<T>, func: (T) -> SafeJSONObject): Builder {
            for (T in iter) {
                put(func(T))
            }
            return this
        }

        /**
         * No copy is made, so later put calls on this builder also change the built array.
         */
        fun build(): SafeJSONArray = SafeJSONArray(jsonArray)

        /**
         * Serializes the elements collected so far.
         */
        override fun toString(): String {
            return jsonArray.toString()
        }
    }

    companion object {
        private const val TAG = "SafeJSONArray"
    }
}
