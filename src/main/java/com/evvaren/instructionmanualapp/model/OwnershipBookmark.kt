/*
 * Represents one bookmark and maps it to and from a SafeJSONObject; the JSON constructor and the
 * json getter use the same keys, except id, which is written only when it is present.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.SafeJSONObject

class OwnershipBookmark(
    val id: Long?,
    val localId: Long,
    val url: String,
    val title: String,
    bookmarkedAt: String?
) {
    /**
     * When missing, this is filled once at construction with the current time, so json then writes
     * that time.
     */
    val bookmarkedAt = bookmarkedAt ?: ApplicationData.sharedInstance().dateTimeFormatter(
        System.currentTimeMillis()
    )

    constructor(json: SafeJSONObject) : this(
        json.getLongOrNull("id"),
        json.getLongOrZero("local_id"),
        json.getStringOrBlank("url"),
        json.getStringOrBlank("title"),
        json.getStringOrNull("bookmarked_at")
    )

    val json get() = SafeJSONObject.Builder().apply {
        id?.also { put("id", it) }
        put("local_id", localId)
        put("url", url)
        put("title", title)
        put("bookmarked_at", bookmarkedAt)
    }.build()
}
