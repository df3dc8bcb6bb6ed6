/*
 * Wraps an org.json JSONObject so that reads give null or a blank/zero default instead of
 * throwing, and builds new objects through the nested Builder. Each typed getter catches
 * JSONException, logs the key at debug level and returns null; the OrBlank/OrZero/OrFalse variants
 * just apply a default to that null. Date, date-time, path-URL and color getters read the value as
 * a string first and pass it to ApplicationData's shared instance for conversion. The Builder
 * starts empty or from the top-level entries of another object, collects chained put calls and
 * hands its JSONObject to a new SafeJSONObject on build.
 */
package com.evvaren.instructionmanualapp

import android.util.Log
import org.json.JSONException
import org.json.JSONObject

/**
 * This stores a JSON Model.
 * There is no usable .toString(); it throws.
 * Getters return null (or a blank/zero default) when a value is missing.
 */

class SafeJSONObject(internal val jsonObject: JSONObject) {
    /**
     * Parses the text eagerly, so malformed JSON throws JSONException from this constructor rather
     * than being turned into null.
     */
    constructor(data: String) : this(JSONObject(data))

    fun has(name: String): Boolean = jsonObject.has(name)

    fun getStringOrBlank(name: String): String = getStringOrNull(name) ?: ""
    /**
     * isNull is true both for a missing key and for an explicit JSON null, so neither case reaches
     * getString.
     */
    fun getStringOrNull(name: String): String? = try {
            if (!jsonObject.isNull(name)) jsonObject.getString(name) else null
        } catch (e: JSONException) {
            Log.d(TAG, "String [$name] not found"); null
        }

    fun getBooleanOrFalse(name: String): Boolean = getBooleanOrNull(name) ?: false
    fun getBooleanOrNull(name: String): Boolean? = try {
            jsonObject.getBoolean(name)
        } catch (e: JSONException) {
            Log.d(TAG, "Boolean [$name] not found"); null
        }

    fun getIntOrZero(name: String): Int = getIntOrNull(name) ?: 0
    fun getIntOrNull(name: String): Int? = try {
            jsonObject.getInt(name)
        } catch (e: JSONException) {
            Log.d(TAG, "Int [$name] not found"); null
        }

    fun getLongOrZero(name: String): Long = getLongOrNull(name) ?: 0L
    fun getLongOrNull(name: String): Long? = try {
            jsonObject.getLong(name)
        } catch (e: JSONException) {
            Log.d(TAG, "Long [$name] not found"); null
        }

    fun getDoubleOrZero(name: String): Double = getDoubleOrNull(name) ?: 0.0
    fun getDoubleOrNull(name: String): Double? = try {
            jsonObject.getDouble(name)
        } catch (e: JSONException) {
            Log.d(TAG, "Double [$name] not found"); null
        }

    fun getDateOrNull(name: String): SafeDate? {
        // The return inside let leaves getDateOrNull itself, so a string the formatter cannot
        // parse yields null, the same as a missing key.
        return getStringOrNull(name)?.let {
            val parsedDate = ApplicationData.sharedInstance().dateFormatter(it)
            if (parsedDate == null) return null
            SafeDate(parsedDate)
        }
    }
    fun getDateTimeOrNull(name: String): SafeDateTime? {
        return getStringOrNull(name)?.let {
            val parsedDateTime = ApplicationData.sharedInstance().dateTimeFormatter(it)
            if (parsedDateTime == null) return null
            SafeDateTime(parsedDateTime)
        }
    }

    /**
     * Blank and missing values are both dropped by takeIf before conversion, so getURLFromPath is
     * called only with a non-empty path.
     */
    fun getPathUrlOrNull(name: String): String? = getStringOrBlank(name)
        .takeIf { it.isNotEmpty() }
        ?.let { ApplicationData.sharedInstance().getURLFromPath(it) }
    fun getPathUrlOrBlank(name: String): String = getStringOrBlank(name)
        .takeIf { it.isNotEmpty() }
        ?.let { ApplicationData.sharedInstance().getURLFromPath(it) } ?: ""

    fun getColorOrNull(name: String): Int? = getStringOrBlank(name)
        .takeIf { it.isNotEmpty() }
        ?.let {
            ApplicationData.sharedInstance().color(it)
        }


    fun getJSONObject(name: String): SafeJSONObject? = try {
            SafeJSONObject(jsonObject.getJSONObject(name))
        } catch (e: JSONException) {
            Log.d(TAG, "JSONObject [$name] not found")
            null
        }

    fun getJSONArray(name: String): SafeJSONArray? = try {
            SafeJSONArray(jsonObject.getJSONArray(name))
        } catch (e: JSONException) {
            Log.d(TAG, "JSONObject [$name] not found")
            null
        }

    fun forEachString(action: (key: String, value: String) -> Unit) {

        // Uses getStringOrBlank() rather than getString(), since getString() returns "null" for null values.
        jsonObject.keys().forEach { key -> action(key, getStringOrBlank(key)) }
    }

    fun forEachObject(action: (key: String, value: SafeJSONObject) -> Unit) {
        // Every value must be an object: the first key whose value is not one makes getJSONObject
        // throw JSONException out of this loop, unlike the null-returning getters.
        jsonObject.keys().forEach { key -> action(key, SafeJSONObject(jsonObject.getJSONObject(key))) }
    }

    fun forEachArray(action: (key: String, value: SafeJSONArray) -> Unit) {
        jsonObject.keys().forEach { key -> action(key, SafeJSONArray(jsonObject.getJSONArray(key))) }
    }

    fun <T> map(action: (key: String, value: SafeJSONObject) -> T): List<T> {
        val arr = mutableListOf<T>()
        forEachObject { k, v -> arr.add(action(k, v)) }
        return arr
    }

    /**
     * Each put returns the builder itself so calls can be chained, e.g. Builder().put("a",
     * 1).putNull("b").build().
     */
    class Builder(safeJSONObject: SafeJSONObject? = null) {
        private val jsonObject = JSONObject()

        init {
            // Copies every key of the given object into this builder.
            safeJSONObject?.let { safeObj ->
                val safeObjectKeys: MutableIterator<String>? = safeJSONObject.jsonObject.keys()
                safeObjectKeys?.forEach {
                    val jsonObjectKey: String = it
                    // Only top-level entries are copied into a new JSONObject, so put and del on
                    // the builder leave the source object's own keys unchanged.
                    jsonObject.put(jsonObjectKey, safeObj.jsonObject[jsonObjectKey])
                }
            }
        }


        fun put(name: String, value: Boolean) = this.apply { jsonObject.put(name, value) }
        fun put(name: String, value: Long) = this.apply { jsonObject.put(name, value) }
        fun put(name: String, value: Int) = this.apply { jsonObject.put(name, value) }
        fun put(name: String, value: String) = this.apply { jsonObject.put(name, value) }

        fun put(name: String, value: SafeDate) = this.apply { jsonObject.put(name, value.toDateString()) }
        fun put(name: String, value: SafeDateTime) = this.apply { jsonObject.put(name, value.toDateTimeString()) }
        fun put(name: String, value: SafeJSONObject) = this.apply { jsonObject.put(name, value.jsonObject) }
        fun put(name: String, value: SafeJSONArray) = this.apply { jsonObject.put(name, value.jsonArray) }

        /**
         * Keeps only the low 24 bits as six lowercase hex digits, and the alpha byte is dropped.
         * For 0xFF0A2BC3, r is 0x0A padded to "0a", g is "2b" and b is "c3", giving "0a2bc3".
         */
        fun putColor(name: String, value: Int) = this.apply {
            /** Convert color integer to a hex string without #. */
            val r = Integer.toHexString(value shr 16 and 0xFF).padStart(2, '0')
            val g = Integer.toHexString(value shr 8 and 0xFF).padStart(2, '0')
            val b = Integer.toHexString(value shr 0 and 0xFF).padStart(2, '0')
            jsonObject.put(name, r + g + b)
        }
        /**
         * Stores JSONObject.NULL so the key exists with an explicit null, which getStringOrNull
         * then reads as null, whereas del removes the key entirely.
         */
        fun putNull(name: String) = this.apply { jsonObject.put(name, JSONObject.NULL) }
        fun del(name: String) = this.apply { jsonObject.remove(name) }

        /**
         * The built object wraps this builder's own JSONObject, so puts made after build also show
         * up in the returned object.
         */
        fun build(): SafeJSONObject = SafeJSONObject(jsonObject)
        override fun toString(): String = jsonObject.toString()
    }

    /**
     * toString is overridden to throw, so it is never used by accident.
     */
    override fun toString(): String =
            throw Exception("DO NOT USE SafeJSONObject.toString()!! $jsonObject")

    companion object {
        private const val TAG = "SafeJSONObject"
    }
}
