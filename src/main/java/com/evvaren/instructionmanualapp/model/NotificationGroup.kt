package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.SafeJSONObject

/** One page (or several joined pages) of a notification list, as the server sent it. */
class NotificationGroup(val notifications: List<NotificationReader>, val fetchedAt: String) {
    constructor(json: SafeJSONObject) : this(
        json.getJSONArray("notifications")?.toList { NotificationReader(it) } ?: emptyList(),
        json.getStringOrBlank("fetched_at")
    )

    val json: SafeJSONObject
        get() = SafeJSONObject.Builder()
            .put("notifications", SafeJSONArray.Builder().putIter(notifications) { it.json }.build())
            .put("fetched_at", fetchedAt)
            .build()

    /** The later page's notifications go after these; its fetchedAt is kept. */
    fun concat(other: NotificationGroup) = NotificationGroup(notifications + other.notifications, other.fetchedAt)

    fun replaceNotification(readerId: Long, replacer: (NotificationReader) -> NotificationReader) =
        NotificationGroup(notifications.map { if (it.readerId == readerId) replacer(it) else it }, fetchedAt)
}
