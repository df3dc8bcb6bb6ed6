/*
 * Keeps notification groups in memory, keyed by query parameters, together with an ordered queue
 * of status changes and commit markers, and writes both to one JSON file after each change. A
 * status change is applied to the cached notification at once and also queued. beginCommit appends
 * a CommitPoint marker. endCommitWithSuccess then drops either everything up to and including the
 * first marker or only that marker. Fresh data passed to updateBaseData gets the queued changes
 * applied again, so local statuses survive a refresh. The file is read once, when the object is
 * first initialised.
 */
package com.evvaren.instructionmanualapp.dataset

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.model.CommitPoint
import com.evvaren.instructionmanualapp.model.CurationArticle
import com.evvaren.instructionmanualapp.model.NotificationGroup
import com.evvaren.instructionmanualapp.model.NotificationGroupKey
import com.evvaren.instructionmanualapp.model.NotificationReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.PrintWriter

object NotificationDataSet {
    private const val TAG = "NotificationDataSet"
    private const val NOTIFICATION_STATUS_UNOPENED = "unopened"
    private const val NOTIFICATION_STATUS_OPENED = "opened"
    private const val NOTIFICATION_STATUS_NEW = "new"

    // notification group data per group key.
    private var notificationGroups: Map<NotificationGroupKey, NotificationGroup> = emptyMap()

    class StatusUpdate(
        val id: Long,
        val status: String
    ) {
        // Rebuilds an update from the object written by json; load uses it when it reads the queue
        // back.
        constructor(json: SafeJSONObject) : this(json.getLongOrZero("id"), json.getStringOrBlank("status"))

        val json: SafeJSONObject
            get() {
                val builder = SafeJSONObject.Builder()
                builder.put("id", id)
                builder.put("status", status)
                return builder.build()
            }


        // Writes only the status onto the builder, so every other field of the copied notification
        // stays as it was.
        fun putTo(notification: NotificationReader, builder: SafeJSONObject.Builder) {
            // Currently, only replacing the status is allowed.
            builder.put("status", status)
        }
    }

    // Group keys which have already been fetched.
    private val fetchedGroups = LinkedHashSet<NotificationGroupKey>()
    /**
     * Holds StatusUpdate and CommitPoint entries in order. The entries before the first marker
     * belong to the commit in progress, and the entries after it are still waiting.
     */
    internal var updates = mutableListOf<Any>()

    fun isBeingCommitted(): Boolean {
        // True between beginCommit and the matching endCommitWithSuccess, while a marker sits in
        // the queue.
        return updates.contains(CommitPoint.point())
    }

    private fun replaceNotification(
        readerId: Long,
        replacer: (NotificationReader) -> NotificationReader
    ) {
        // Every group is rebuilt with the matching reader replaced. The new map is swapped in
        // whole and then saved.
        val newGroups = notificationGroups.map { entry ->
            entry.key to entry.value.replaceNotification(readerId, replacer)
        }.toMap()
        notificationGroups = newGroups
        save()
    }

    private fun updateStatus(readerId: Long, status: String) {
        val update = StatusUpdate(readerId, status)
        synchronized(this) {
            // Replace a pending update for the same id after the last commit point, or append.
            val lastUpdate = updates.lastOrNull { it is CommitPoint || (it is StatusUpdate && it.id == update.id) }
            if (lastUpdate is StatusUpdate && lastUpdate.id == update.id) {
                // Swaps by identity, so the replaced update keeps its place in the queue.
                updates = updates.map { it -> if (it === lastUpdate) update else it }.toMutableList()
            } else {
                updates += update
            }
        }
        // Runs outside the lock and saves again through replaceNotification, after the queue has
        // changed.
        replaceNotification(readerId, {
            val builder = SafeJSONObject.Builder(it.json)
            update.putTo(it, builder)
            NotificationReader(builder.build())
        })
    }

    fun fetchNeeded(key: NotificationGroupKey): Boolean {
        return !fetchedGroups.contains(key)
    }

    fun setFetched(key: NotificationGroupKey): Boolean {
        return fetchedGroups.add(key)
    }

    fun setFetchNeeded(key: NotificationGroupKey): Boolean {
        return fetchedGroups.remove(key)
    }

    fun setAllFetchNeeded() {
        fetchedGroups.clear()
    }

    fun updateBaseData(queryParams: SafeJSONObject, data: SafeJSONObject, append: Boolean) {
        val key = NotificationGroupKey(queryParams)
        synchronized(NotificationDataSet@ this) {
            var newBaseGroup = NotificationGroup(data)

            // Stored data is kept only when all of these hold: it is not an append, the response
            // has no notifications, fetchedAt is set, and a group already exists for the key. An
            // empty refresh therefore does not wipe cached items.
            if (append || newBaseGroup.notifications.isNotEmpty() || newBaseGroup.fetchedAt.isBlank() || notificationGroups[key] == null) {
                // Every queued status, including ones in flight, is laid over the server copy, so
                // a reply that is older than a local change does not undo it.
                updates.filterIsInstance<StatusUpdate>().forEach {
                    newBaseGroup = newBaseGroup.replaceNotification(it.id, { notification ->
                        val builder = SafeJSONObject.Builder(notification.json)
                        it.putTo(notification, builder)
                        NotificationReader(builder.build())
                    })
                }
                var itemMap = notificationGroups.toMutableMap()
                itemMap[key] = if (append) {
                    // When appending with no existing group, the new page becomes the group.
                    notificationGroups[key]?.concat(newBaseGroup) ?: newBaseGroup
                } else {
                    newBaseGroup
                }
                notificationGroups = itemMap
                save()
            }
        }
    }

    /**
     * Takes every StatusUpdate in the queue, including those after a marker, and leaves out the
     * markers themselves.
     */
    fun changeSet(): SafeJSONObject {
        val builder = SafeJSONObject.Builder()
        builder.put(
            "updates",
            SafeJSONArray.Builder().putIter(
                updates.filterIsInstance<StatusUpdate>(),
                StatusUpdate::json
            ).build()
        )
        return builder.build()
    }

    fun isNotificationUnopened(notificationReader: NotificationReader): Boolean {
        val status = notificationReader.status
        return status == NOTIFICATION_STATUS_NEW || status == NOTIFICATION_STATUS_UNOPENED
    }

    fun getNotificationWithNotificationId(notificationId: Long): NotificationReader? {
        // Returns the first match found across all groups in map iteration order, or null.
        return notificationGroups.values.map { it.notifications }.flatten().find {
            notificationId == it.notificationId
        }
    }

    fun applyUpdates(notification: NotificationReader): NotificationReader {
        // Updates are folded in queue order, so when a reader appears twice the later entry
        // decides the status.
        return updates.filterIsInstance<StatusUpdate>().fold(notification) { it, u ->
            if (it.readerId == u.id) {
                val builder = SafeJSONObject.Builder(it.json)
                u.putTo(it, builder)
                NotificationReader(builder.build())
            } else {
                it
            }
        }
    }

    fun getNotificationGroup(queryParams: SafeJSONObject): NotificationGroup? {
        val key = NotificationGroupKey(queryParams)
        val item = notificationGroups[key]
        return item
    }

    private fun moveNextCommitPoint(
        points: MutableList<Any>,
        success: Boolean
    ) {
        // Example: with [A, B, CP, C], success removes index+1 = 3 entries from the front, leaving
        // [C]. Failure removes only CP, giving [A, B, C], so A and B are sent again in the next
        // commit.
        val index = points.indexOf(CommitPoint.point())
        if (index >= 0) {
            (if (success) 0 else index).let { start ->
                repeat(if (success) index + 1 else 1) {
                    points.removeAt(start)
                }
            }
        }
    }

    var forceNotificationId: Long? = null

    fun removeCommitPoint() {
        updates.remove(CommitPoint.point())
    }

    fun beginCommit() {
        // Prevents a second marker when a commit is already open.
        if (isBeingCommitted()) {
            return
        }
        synchronized(this) {
            updates += CommitPoint.point()
            save()
        }
    }

    fun endCommitWithSuccess(success: Boolean, forceNotificationId: Long?) {
        synchronized(this) {
            // The id passed in is stored before the queue changes, and it is kept whether or not
            // the commit succeeded.
            this.forceNotificationId = forceNotificationId
            moveNextCommitPoint(updates, success)
            save()
        }
    }

    private fun save() {
        val notifications = SafeJSONObject.Builder().also { b ->
            notificationGroups.forEach { (key, value) ->
                b.put(key.toString(), value.json)
            }
        }
        val update = SafeJSONArray.Builder().also { b ->
            updates.forEach {
                when (it) {
                    is StatusUpdate -> b.put(it.json)
                    is CommitPoint -> b.put(CommitPoint.value())
                }
            }
        }
        val builder = SafeJSONObject.Builder().also { b ->
            b.put("notifications", notifications.build())
            b.put("updates", update.build())
        }

        // Write errors are printed and swallowed. The in-memory state stays as it is, and the file
        // keeps whatever was written last.
        try {
            val file = File(ApplicationData.sharedInstance().notificationDataPath())
            val writer = FileWriter(file)
            PrintWriter(BufferedWriter(writer)).also {
                it.write(builder.toString())
            }.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun load() {
        val path = ApplicationData.sharedInstance().notificationDataPath()

        val root = try {
            // If the file is missing or unreadable, the method returns early and the object starts
            // with empty groups and an empty queue.
            FileInputStream(path).bufferedReader().use {
                SafeJSONObject(it.readText())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        try {
            val groups = root.getJSONObject("notifications")?.map { k, v ->
                NotificationGroupKey(k) to NotificationGroup(v)
            }
            notificationGroups = (groups ?: emptyList()).toMap()
            updates.clear()
            // Objects become StatusUpdate entries and strings become markers, matching the format
            // save writes, so the queue order is restored.
            root.getJSONArray("updates")?.forEachObject {
                when (it) {
                    is SafeJSONObject -> {
                        updates += StatusUpdate(it)
                    }
                    is String -> {
                        updates += CommitPoint.point()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    init {
        load()
    }

    fun markShownNotifications(queryParams: SafeJSONObject): Boolean {
        var changed = false
        // Each notification still at status "new" becomes unopened. Every change goes through
        // updateStatus, so the file is saved once per changed item.
        getNotificationGroup(queryParams)?.notifications?.forEach { notification ->
            if (notification.status == NOTIFICATION_STATUS_NEW) {
                updateStatus(notification.readerId, NOTIFICATION_STATUS_UNOPENED)
                changed = true
            }
        }
        return changed
    }

    fun markOpenedNotificationWithLink(notification: NotificationReader) {
        updateStatus(notification.readerId, NOTIFICATION_STATUS_OPENED)
    }

    private fun markOpenedNotificationWithLink(link: String) {
        // Every cached notification whose linkTo equals the link is marked opened, across all
        // groups.
        notificationGroups.values.map { it.notifications }.flatten().filter {
            link == it.linkTo
        }.forEach {
            updateStatus(it.readerId, NOTIFICATION_STATUS_OPENED)
        }
    }

    fun markOpenedNotificationWithArticle(article: CurationArticle) {
        article.linkTo?.let { markOpenedNotificationWithLink(it) }
    }

    fun read(notification: NotificationReader): Boolean{
        return notification.status == NOTIFICATION_STATUS_OPENED
    }

    fun clear() {
        notificationGroups = emptyMap()
        // A fresh list is assigned, so the saved file then holds no groups and no queued updates.
        updates = mutableListOf()
        save()
    }

    fun hasPendingUpdate(): Boolean {
        // Markers alone do not count. Any queued status change, sent or not, makes this true.
        return updates.any { it !is CommitPoint }
    }

    fun dataSet(): NotificationDataSet {
        return this
    }
}
