/*
 * Models single-field edits to an Ownership as id/key/value JSON records. fromJson picks a
 * subclass from the key, and each subclass's secondary constructor reads the value as its own
 * type. The json property rebuilds that same record shape. putTo applies the edit to a builder of
 * the ownership's JSON: it overwrites or deletes the key, or for bookmarks rebuilds the whole
 * array from the ownership's current list. merge folds an earlier update into a later one; only
 * BookmarksUpdate combines the two, and every other type keeps just the later.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeDate
import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.SafeJSONObject

abstract class OwnershipUpdate(val ownershipId: Long, val key: String) {
    companion object {
        fun fromJson(item: SafeJSONObject): OwnershipUpdate {
            // Several keys share one subclass, so the stored key, not the class, tells which field
            // an update targets.
            return when (item.getStringOrBlank("key")) {
                "name" -> StringUpdate(item)
                "line" -> StringUpdate(item)
                "note" -> StringUpdate(item)
                "variation_id" -> LongUpdate(item)
                "smkl" -> StringUpdate(item)
                "product_id" -> LongUpdate(item)
                "status" -> StatusUpdate(item)
                "purchased_on" -> DateUpdate(item)
                "purchased_price" -> LongUpdate(item)
                "tax_included" -> BooleanUpdate(item)
                "warrant_until" -> DateUpdate(item)
                "discarded_on" -> DateUpdate(item)
                "bookmarks" -> BookmarksUpdate(item)
                "network_device_info" -> JSONObjectUpdate(item)
                else -> {
                    // A missing key reads as blank and also lands here, so callers get an
                    // exception rather than a null.
                    throw Exception("OwnershipUpdate: unknown key ${item.getStringOrBlank("key")}")
                }
            }
        }
    }

    class StringUpdate(ownershipId: Long, key: String, val value: String) : OwnershipUpdate(ownershipId, key) {
        constructor(json: SafeJSONObject) : this(
            json.getLongOrZero("id"),
            json.getStringOrBlank("key"),
            json.getStringOrBlank("value")
        )

        override val json: SafeJSONObject
            get() {
                val builder = SafeJSONObject.Builder()
                builder.put("id", ownershipId)
                builder.put("key", key)
                builder.put("value", value)
                return builder.build()
            }

        override fun putTo(ownership: Ownership, ownershipJson: SafeJSONObject.Builder) {
            ownershipJson.put(key, value)
        }
    }

    class LongUpdate(ownershipId: Long, key: String, val value: Long?) : OwnershipUpdate(ownershipId, key) {
        constructor(json: SafeJSONObject) : this(
            json.getLongOrZero("id"),
            json.getStringOrBlank("key"),
            json.getLongOrNull("value")
        )

        override val json: SafeJSONObject
            get() {
                val builder = SafeJSONObject.Builder()
                builder.put("id", ownershipId)
                builder.put("key", key)
                // A null value is sent as an empty string rather than left out, while putTo turns
                // the same null into a deletion of the key.
                if (value != null) builder.put("value", value) else builder.put("value", "")
                return builder.build()
            }

        override fun putTo(ownership: Ownership, ownershipJson: SafeJSONObject.Builder) {
            if (value != null) ownershipJson.put(key, value) else ownershipJson.del(key)
        }
    }

    /**
     * A missing or unreadable value is read as false, so it cannot be told apart from an explicit
     * false.
     */
    class BooleanUpdate(ownershipId: Long, key: String, val value: Boolean) : OwnershipUpdate(ownershipId, key) {
        constructor(json: SafeJSONObject) : this(
            json.getLongOrZero("id"),
            json.getStringOrBlank("key"),
            json.getBooleanOrFalse("value")
        )

        override val json: SafeJSONObject
            get() {
                val builder = SafeJSONObject.Builder()
                builder.put("id", ownershipId)
                builder.put("key", key)
                builder.put("value", value)
                return builder.build()
            }

        override fun putTo(ownership: Ownership, ownershipJson: SafeJSONObject.Builder) {
            ownershipJson.put(key, value)
        }
    }

    class DateUpdate(ownershipId: Long, key: String, val value: SafeDate?) : OwnershipUpdate(ownershipId, key) {
        constructor(json: SafeJSONObject) : this(
            json.getLongOrZero("id"),
            json.getStringOrBlank("key"),
            json.getDateOrNull("value")
        )

        override val json: SafeJSONObject
            get() {
                val builder = SafeJSONObject.Builder()
                builder.put("id", ownershipId)
                builder.put("key", key)
                // Same null handling as LongUpdate: an empty string in the record, a deleted key
                // in the ownership JSON.
                if (value != null) builder.put("value", value) else builder.put("value", "")
                return builder.build()
            }

        override fun putTo(ownership: Ownership, ownershipJson: SafeJSONObject.Builder) {
            if (value != null) ownershipJson.put(key, value) else ownershipJson.del(key)
        }
    }

    class StatusUpdate(ownershipId: Long, key: String, val value: Ownership.Status) : OwnershipUpdate(ownershipId, key) {
        constructor(json: SafeJSONObject) : this(
            json.getLongOrZero("id"),
            json.getStringOrBlank("key"),
            Ownership.Status.from(json.getStringOrBlank("value"))
        )

        override val json: SafeJSONObject
            get() {
                val builder = SafeJSONObject.Builder()
                builder.put("id", ownershipId)
                builder.put("key", key)
                // The status is written in its string form, the same form Status.from reads back
                // in the constructor.
                builder.put("value", value.value)
                return builder.build()
            }

        override fun putTo(ownership: Ownership, ownershipJson: SafeJSONObject.Builder) {
            ownershipJson.put(key, value.value)
        }
    }

    /**
     * A missing value array yields an empty change list, which putTo applies by rewriting the
     * current bookmarks unchanged.
     */
    class BookmarksUpdate(ownershipId: Long, key: String, val value: List<BookmarksUpdateItem>) : OwnershipUpdate(ownershipId, key) {
        constructor(json: SafeJSONObject) : this(
            json.getLongOrZero("id"),
            json.getStringOrBlank("key"),
            json.getJSONArray("value")?.toList { change ->
                BookmarksUpdateItem(
                    before = change.getJSONObject("before")?.let { item -> OwnershipBookmark(item) },
                    after = change.getJSONObject("after")?.let { item -> OwnershipBookmark(item) }
                )
            } ?: listOf()
        )

        /**
         * A null before marks an addition, a null after marks a removal, and both set means a
         * replacement of a matching bookmark.
         */
        class BookmarksUpdateItem(val before: OwnershipBookmark?, val after: OwnershipBookmark?) {
        }

        override val json: SafeJSONObject
            get() {
                val builder = SafeJSONObject.Builder()
                val array = SafeJSONArray.Builder()
                value.forEach { item ->
                    val itemBuilder = SafeJSONObject.Builder()
                    // Null sides are left out of the item, so the constructor reads them back as
                    // null.
                    item.before?.let { itemBuilder.put("before", it.json) }
                    item.after?.let { itemBuilder.put("after", it.json) }
                    array.put(itemBuilder.build())
                }
                builder.put("id", ownershipId)
                builder.put("key", key)
                builder.put("value", array.build())
                return builder.build()
            }

        /**
         * Two nulls never match, so an addition (null before) can never be taken for an existing
         * bookmark.
         */
        fun matches(a: OwnershipBookmark?, b: OwnershipBookmark?): Boolean {
            return a != null && b != null && a.id == b.id && a.localId == b.localId
        }

        /**
         * Each existing bookmark is checked against every change in order, and the last change
         * whose before matches it wins. A matched change with a null after yields null, which
         * filterNotNull drops. For example, bookmarks [A] with changes [A to A2, null to B] give
         * [A2, B].
         */
        override fun putTo(ownership: Ownership, ownershipJson: SafeJSONObject.Builder) {
            // Replace matched bookmarks with their latest "after", then append newly added ones
            val list = (ownership.bookmarks.map { item ->
                value.fold<BookmarksUpdateItem, OwnershipBookmark?>(item) { acc, change ->
                    if (matches(change.before, item)) change.after else acc
                }
            } + value.map { change -> if (change.before == null) change.after else null }).filterNotNull()

            // The whole array is written under the key, replacing whatever bookmark list the
            // builder held.
            ownershipJson.put(key, SafeJSONArray.Builder().putIter(list) { item -> item.json }.build())
        }

        /**
         * Chains each later change onto the earlier list, so repeated edits of one bookmark
         * collapse into a single before/after pair.
         */
        override fun merge(prev: OwnershipUpdate): OwnershipUpdate {
            return if (prev is BookmarksUpdate) {
                val next = prev.value.toMutableList()

                value.forEach { change ->
                    var isFound = false
                    // Scanning from the end links a change to the most recent entry that produced
                    // its before.
                    for (i in next.size - 1 downTo 0) {
                        val last = next[i]
                        if (matches(last.after, change.before)) {
                            // A pair that returns to its start cancels out. For example, earlier
                            // [null to B] plus later [B to null] matches on B, and null == null
                            // removes it, leaving an empty list. Earlier [A to A2] plus later [A2
                            // to A3] becomes [A to A3].
                            if (last.before == change.after) {
                                next.removeAt(i)
                            }
                            else {
                                next[i] = BookmarksUpdateItem(before = last.before, after = change.after)
                            }
                            isFound = true
                            break
                        }
                    }

                    if (!isFound) {
                        // A change with nothing to chain onto, including any addition, is appended
                        // after the earlier entries.
                        next.add(change)
                    }
                }
                BookmarksUpdate(ownershipId, key, next)
            }
            else {
                // When the earlier update is not a bookmark update, it is discarded and this one
                // stands alone.
                this
            }
        }
    }

    class JSONObjectUpdate(ownershipId: Long, key: String, val value: SafeJSONObject) : OwnershipUpdate(ownershipId, key) {
        constructor(json: SafeJSONObject) : this(
            json.getLongOrZero("id"),
            json.getStringOrBlank("key"),
            json.getJSONObject("value")!!
        )

        override val json: SafeJSONObject
            get() {
                val builder = SafeJSONObject.Builder()
                builder.put("id", ownershipId)
                builder.put("key", key)
                builder.put("value", value)
                return builder.build()
            }

        override fun putTo(ownership: Ownership, ownershipJson: SafeJSONObject.Builder) {
            // The stored object replaces the key's entire value rather than being merged field by
            // field.
            ownershipJson.put(key, value)
        }
    }

    /**
     * Serialized record with id, key and value, in the shape the secondary constructors read.
     */
    abstract val json: SafeJSONObject

    /**
     * The ownership supplies the current state; of the shown subclasses only BookmarksUpdate reads
     * it.
     */
    abstract fun putTo(ownership: Ownership, ownershipJson: SafeJSONObject.Builder)

    /**
     * By default the later update simply supersedes the earlier one.
     */
    open fun merge(prev: OwnershipUpdate): OwnershipUpdate {
        return this
    }
}
