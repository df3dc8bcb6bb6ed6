/*
 * Keeps a file-backed, in-memory cache of ownership groups fetched from the server, along with
 * queues of local edits and deletions that have not yet been uploaded. Edits go into the updates
 * queue and are applied to the cached groups at once. When server data arrives through
 * updateBaseData, every queued update and delete is replayed on it so local changes survive a
 * refresh. An upload is bracketed by beginCommit, which appends a marker to both queues, and
 * endCommitWithSuccess, which removes everything up to that marker on success or only the marker
 * on failure. Most mutations end in save, which writes the whole state as JSON and rebuilds the
 * flat ownership index and choice lists; load restores that state on first access.
 */
package com.evvaren.instructionmanualapp.dataset

import android.content.Context
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.SafeDate
import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.model.AccordionOrder
import com.evvaren.instructionmanualapp.model.CommitPoint
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.OwnershipGroup
import com.evvaren.instructionmanualapp.model.OwnershipGroupKey
import com.evvaren.instructionmanualapp.model.OwnershipInfo
import com.evvaren.instructionmanualapp.model.OwnershipUpdate
import com.evvaren.instructionmanualapp.model.OwnershipWithProduct
import com.evvaren.instructionmanualapp.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.PrintWriter

object OwnershipDataSet {

    private const val TAG = "OwnershipDataSet"

    /**
     * Starts from an empty JSON object and is replaced only by load or by endCommitWithSuccess
     * when it receives data; it supplies the base choice lists and the per-status productIds used
     * for counts and lookups.
     */
    private var ownershipInfo: OwnershipInfo = OwnershipInfo(SafeJSONObject("{}"))

    /**
     * Keyed by the query that produced each group; the map is always swapped for a new one rather
     * than changed in place.
     */
    private var ownershipGroups: Map<OwnershipGroupKey, OwnershipGroup> = emptyMap()

    /**
     * Derived index built by makeCurrentOwnerships, so it is only as fresh as the last successful
     * save or load.
     */
    private var ownerships: Map<Long, OwnershipWithProduct> = emptyMap()

    /**
     * Holds OwnershipUpdate entries and CommitPoint markers in one ordered list, which is why it
     * is typed Any; position relative to the marker decides whether an entry is in flight.
     */
    private var updates: MutableList<Any> = mutableListOf()

    /**
     * Same scheme as updates, but the data entries are Long ownership ids.
     */
    private var deletes: MutableList<Any> = mutableListOf()

    /**
     * Selected accordion order name per group; an empty string means no explicit choice.
     */
    private var selectedOrder: MutableMap<OwnershipGroupKey, String> = mutableMapOf()

    /**
     * Memory only and never written by save, so after the process restarts every group reports
     * that it needs fetching.
     */
    private val fetchedGroups: MutableSet<OwnershipGroupKey> = mutableSetOf()

    /**
     * Sorted, de-duplicated unions of the ownershipInfo choices and every group's choices, rebuilt
     * by makeCurrentOwnerships.
     */
    private var currentLines: List<String> = emptyList()
    private var currentSmkls: List<String> = emptyList()

    init {
        // If the file is absent or unreadable, load logs and returns, leaving the empty defaults
        // above.
        load()
    }

    /**
     * Checks only the updates list; this relies on beginCommit always adding markers to both lists
     * together.
     */
    fun isBeingCommitted(): Boolean {
        return updates.contains(CommitPoint.point())
    }

    /**
     * Each group applies the replacer only where it holds that id. Not synchronized itself; save
     * afterwards refreshes the flat index.
     */
    private fun replaceOwnership(ownershipId: Long, replacer: (Ownership) -> Ownership) {
        ownershipGroups = ownershipGroups.map { (key, value) ->
            Pair(key, value.replaceOwnership(ownershipId = ownershipId, replacer = replacer))
        }.toMap()
        save()
    }

    /**
     * Copies the existing photos into a new array and appends {type, id}. The change is made only
     * to the cached group and is never queued, so it is absent from ownershipChangeSet, and a
     * later updateBaseData for that group rebuilds it from server data without it.
     */
    fun addPhoto(ownershipId: Long, photoType: String, photoId: Long) {
        replaceOwnership(ownershipId) { ownership ->
            val ownershipJson = SafeJSONObject.Builder(ownership.json)
            val photos = SafeJSONArray.Builder()
            ownership.photos?.forEach { photo ->
                photos.put(photo)
            }
            photos.put(
                SafeJSONObject.Builder().put("type", photoType).put("id", photoId).build()
            )
            ownershipJson.put("photos", photos.build())
            Ownership(ownershipJson.build())
        }
    }

    /**
     * Rebuilds the photo array, keeping every photo whose id differs from photoId; like addPhoto,
     * this touches only the cached group.
     */
    fun deletePhoto(ownershipId: Long, photoId: Long) {
        replaceOwnership(ownershipId) { ownership ->
            val ownershipJson = SafeJSONObject.Builder(ownership.json)
            val photos = SafeJSONArray.Builder()
            ownership.photos?.forEach { photo ->
                val id = photo.getLongOrZero("id")
                if (id != photoId) photos.put(photo)
            }
            ownershipJson.put("photos", photos.build())
            Ownership(ownershipJson.build())
        }
    }

    /**
     * Scans the queue from the newest entry back and stops at a commit marker, so entries already
     * being uploaded are never altered. Example: with [U(5,memo), CP] a new U(5,memo) is appended;
     * with [CP, U(5,memo)] it is merged into index 1, which keeps one entry per ownership and key
     * after the marker.
     */
    fun updateOwnership(update: OwnershipUpdate) {
        synchronized(this) {
            var updated = false
            for (i in updates.indices.reversed()) {
                val item = updates[i]
                if (item is CommitPoint) {
                    break
                } else if (item is OwnershipUpdate && item.ownershipId == update.ownershipId && item.key == update.key) {
                    updates[i] = update.merge(item)
                    updated = true
                    break
                }
            }
            if (!updated) updates.add(update)

            val targetId = update.ownershipId
            // The nested synchronized calls are reentrant; replaceOwnership already saves, so the
            // save below writes the file a second time.
            replaceOwnership(targetId) { ownership ->
                val ownershipJson = SafeJSONObject.Builder(ownership.json)
                update.putTo(ownership, ownershipJson)
                Ownership(ownershipJson.build())
            }

            save()
        }
    }

    /**
     * The update is queued and applied to the cached groups, then applied separately to the
     * caller's copy, so the caller gets the edited object even if that ownership is in no cached
     * group.
     */
    private fun updateOwnershipWithOwnership(ownership: Ownership, update: OwnershipUpdate): Ownership {
        updateOwnership(update)

        val ownershipJson = SafeJSONObject.Builder(ownership.json)
        update.putTo(ownership, ownershipJson)
        val result = Ownership(ownershipJson.build())
        return result
    }

    /**
     * Each typed wrapper below builds the matching OwnershipUpdate keyed by the ownership's own id
     * and routes it through updateOwnershipWithOwnership.
     */
    fun updateOwnershipWithDate(ownership: Ownership, key: String, value: SafeDate?): Ownership {
        val update = OwnershipUpdate.DateUpdate(ownership.ownershipId, key, value)
        return updateOwnershipWithOwnership(ownership, update)
    }

    fun updateOwnershipWithLong(ownership: Ownership, key: String, value: Long?): Ownership {
        val update = OwnershipUpdate.LongUpdate(ownership.ownershipId, key, value)
        return updateOwnershipWithOwnership(ownership, update)
    }

    fun updateOwnershipWithBoolean(ownership: Ownership, key: String, value: Boolean): Ownership {
        val update = OwnershipUpdate.BooleanUpdate(ownership.ownershipId, key, value)
        return updateOwnershipWithOwnership(ownership, update)
    }

    fun updateOwnershipWithString(ownership: Ownership, key: String, value: String): Ownership {
        val update = OwnershipUpdate.StringUpdate(ownership.ownershipId, key, value)
        return updateOwnershipWithOwnership(ownership, update)
    }

    fun updateOwnershipWithStatus(ownership: Ownership, key: String, value: Ownership.Status): Ownership {
        val update = OwnershipUpdate.StatusUpdate(ownership.ownershipId, key, value)
        return updateOwnershipWithOwnership(ownership, update)
    }

    fun updateOwnershipWithBookmarks(ownership: Ownership, key: String, value: List<OwnershipUpdate.BookmarksUpdate.BookmarksUpdateItem>): Ownership {
        val update = OwnershipUpdate.BookmarksUpdate(ownership.ownershipId, key, value)
        return updateOwnershipWithOwnership(ownership, update)
    }

    fun updateOwnershipWithJSONObject(ownership: Ownership, key: String, value: SafeJSONObject): Ownership {
        val update = OwnershipUpdate.JSONObjectUpdate(ownership.ownershipId, key, value)
        return updateOwnershipWithOwnership(ownership, update)
    }

    /**
     * Queues the id and removes the ownership from every cached group; calling it twice queues the
     * id twice.
     */
    fun deleteOwnership(ownershipId: Long) {
        synchronized(this) {
            deletes.add(ownershipId)
            ownershipGroups = ownershipGroups.map { (key, value) ->
                Pair(key, value.deleteOwnership(ownershipId))
            }.toMap()

            save()
        }
    }

    fun deleteOwnership(ownership: Ownership) = deleteOwnership(ownership.ownershipId)

    /**
     * The ids are copied first, since callers may pass a live set that changes afterwards.
     */
    fun deleteOwnerships(ownershipIds: Collection<Long>) = ownershipIds.toList().forEach { deleteOwnership(it) }

    /**
     * Fetches the group's ownerships from the server and stores them. The callback runs on the
     * main thread whether or not the fetch succeeded.
     */
    fun fetchOwnerships(key: OwnershipGroupKey, payload: NetworkManager.Payload, callback: () -> Unit) {
        // The key is passed as its string form parsed into a SafeJSONObject, which updateBaseData
        // turns back into a key. A response that is not ok or has no JSON skips storage;
        // fetchedGroups is not touched here, so callers must use setFetched.
        NetworkManager.getRequestWithURL(ApplicationData.sharedInstance().apiOwnershipsURL(), payload) { response ->
            response.resultAsJson?.takeIf { response.ok() }?.let { updateBaseData(SafeJSONObject(key.toString()), it) }
            callback()
        }
    }

    fun fetchNeeded(key: OwnershipGroupKey): Boolean {
        return !fetchedGroups.contains(key)
    }

    /**
     * Returns true only when the key was not already marked.
     */
    fun setFetched(key: OwnershipGroupKey): Boolean {
        return fetchedGroups.add(key)
    }

    /**
     * After this, fetchNeeded reports true for every key.
     */
    fun setAllFetchNeeded() {
        fetchedGroups.clear()
    }

    /**
     * Replays every queued update in order, including those before the marker that the server has
     * not yet confirmed, then every queued delete; markers are skipped by the type checks. Only
     * this key's entry is replaced.
     */
    fun updateBaseData(queryParams: SafeJSONObject, data: SafeJSONObject) {
        val key = OwnershipGroupKey(queryParams)

        synchronized(this) {
            var group = OwnershipGroup(data)
            updates.forEach { item ->
                if (item is OwnershipUpdate) {
                    group = group.replaceOwnership(item.ownershipId) { ownership ->
                        val ownershipJson = SafeJSONObject.Builder(ownership.json)
                        item.putTo(ownership, ownershipJson)
                        Ownership(ownershipJson.build())
                    }
                }
            }

            deletes.forEach { item ->
                if (item is Long) group = group.deleteOwnership(item)
            }

            // A copy is built and the reference swapped, keeping the replace-not-mutate rule for
            // ownershipGroups.
            val newList = ownershipGroups.toMutableMap()
            newList[key] = group
            ownershipGroups = newList

            save()
        }
    }

    /**
     * Includes every queued entry on both sides of the marker; the locals shadow the fields. If
     * building throws, the error is logged and the partly built object is still returned.
     */
    fun ownershipChangeSet(): SafeJSONObject {
        val updates = updates.filterIsInstance<OwnershipUpdate>()
        val deletes = deletes.filterIsInstance<Long>()

        val ownershipChangeSet = SafeJSONObject.Builder()
        try {
            ownershipChangeSet.put("updates", SafeJSONArray.Builder().putIter(updates) { update ->
                update.json
            }.build())
            ownershipChangeSet.put("deletes", SafeJSONArray.Builder().putIter(deletes) { ownershipId ->
                SafeJSONObject.Builder().put("id", ownershipId).build()
            }.build())
        } catch (e: Exception) {
            Log.e(TAG, "ownershipChangeSet $e")
        }
        return ownershipChangeSet.build()
    }

    /**
     * Sorted sets remove duplicates and order the lists. Example: info lines [B, A] plus group
     * lines [A, C] give [A, B, C]. If one ownership id sits in two groups, the group visited later
     * wins and supplies the products.
     */
    private fun makeCurrentOwnerships() {
        val newOwnerships = mutableMapOf<Long, OwnershipWithProduct>()
        val lines: MutableSet<String> = sortedSetOf()
        val smkls: MutableSet<String> = sortedSetOf()
        lines.addAll(ownershipInfo.choices?.lines ?: emptyList())
        smkls.addAll(ownershipInfo.choices?.smkls ?: emptyList())
        ownershipGroups.forEach { (_, group) ->
            group.ownerships.forEach { o ->
                val ownershipWithProduct = OwnershipWithProduct(ownership = o, products = group.products)
                newOwnerships[o.ownershipId] = ownershipWithProduct
            }
            lines.addAll(group.choices?.lines ?: emptyList())
            smkls.addAll(group.choices?.smkls ?: emptyList())
        }
        ownerships = newOwnerships
        currentLines = lines.toList()
        currentSmkls = smkls.toList()
    }

    fun currentGroup(key: OwnershipGroupKey): OwnershipGroup? {
        return ownershipGroups[key]
    }

    fun currentOwnerships(): Collection<OwnershipWithProduct> {
        return ownerships.values
    }

    fun currentOwnershipWithProduct(ownershipId: Long): OwnershipWithProduct? {
        return ownerships[ownershipId]
    }

    /**
     * Replays every queued update for this ownership in queue order, so later edits to the same
     * key override earlier ones; markers and other ids are skipped.
     */
    fun applyUpdates(ownership: Ownership): Ownership {
        var result = ownership
        for (item in updates) {
            if (item is OwnershipUpdate) {
                if (item.ownershipId == result.ownershipId) {
                    val json = SafeJSONObject.Builder(result.json)
                    item.putTo(result, json)
                    val newOwnership = Ownership(json.build())
                    result = newOwnership
                }
            }
        }

        return result
    }

    /**
     * Example: [u1, u2, CP, u3] with success finds index 2 and removes the first three entries,
     * leaving [u3]; on failure only the marker is removed, leaving [u1, u2, u3] to be sent again.
     * With no marker nothing changes.
     */
    private fun moveNextCommitPoint(points: MutableList<Any>, success: Boolean) {
        val index = points.indexOf(CommitPoint.point())
        if (index >= 0) {
            repeat(if (success) index + 1 else 1) {
                points.removeAt(if (success) 0 else index)
            }
        }
    }

    /**
     * Removes the first marker from each list in memory only; nothing is written until the next
     * save.
     */
    fun removeCommitPoint() {
        updates.remove(CommitPoint.point())
        deletes.remove(CommitPoint.point())
    }

    /**
     * Does nothing while a commit is open, so repeated calls never stack markers; saving makes the
     * open commit survive a restart.
     */
    fun beginCommit() {
        synchronized(this) {
            if (!isBeingCommitted()) {
                updates.add(CommitPoint.point())
                deletes.add(CommitPoint.point())
                save()
            }
        }
    }

    /**
     * Null data keeps the current ownershipInfo; the queues are trimmed either way.
     */
    fun endCommitWithSuccess(success: Boolean, data: SafeJSONObject?) {
        synchronized(this) {
            moveNextCommitPoint(updates, success)
            moveNextCommitPoint(deletes, success)
            data?.let {
                ownershipInfo = OwnershipInfo(it)
            }
            save()
        }
    }

    /**
     * Not synchronized itself and overwrites the whole file. Markers are written as
     * CommitPoint.value(), and load turns any string entry back into a marker. If writing throws,
     * makeCurrentOwnerships is skipped and the index stays stale.
     */
    fun save() {
        val result =
            SafeJSONObject.Builder().put("ownershipInfo", ownershipInfo.json)

        val ownershipGroupsBuilder = SafeJSONObject.Builder()
        ownershipGroups.forEach { (key, value) ->
            ownershipGroupsBuilder.put(key.toString(), value.json)
        }
        result.put("ownerships", ownershipGroupsBuilder.build())

        val updatesBuilder = SafeJSONArray.Builder()
        updates.forEach { update ->
            if (update is OwnershipUpdate) {
                updatesBuilder.put(update.json)
            } else if (update is CommitPoint) {
                updatesBuilder.put(CommitPoint.value())
            }
        }
        result.put("updates", updatesBuilder.build())

        val deletesBuilder = SafeJSONArray.Builder()
        deletes.forEach { delete ->
            if (delete is Long) {
                deletesBuilder.put(delete)
            } else if (delete is CommitPoint) {
                deletesBuilder.put(CommitPoint.value())
            }
        }
        result.put("deletes", deletesBuilder.build())

        val orderBuilder = SafeJSONObject.Builder()
        selectedOrder.forEach { (key, value) ->
            orderBuilder.put(key.toString(), value)
        }
        result.put("orders", orderBuilder.build())

        try {
            val path = ApplicationData.sharedInstance().userDataPath()
            val file = File(path)

            val fileWriter = FileWriter(file)
            val bufferedWriter = BufferedWriter(fileWriter)
            val printWriter = PrintWriter(bufferedWriter)
            printWriter.write(result.toString())
            // Closing flushes the buffered writer; the text may not reach the file without it.
            printWriter.close()

            makeCurrentOwnerships()
        } catch (e: Exception) {
            Log.e(TAG, "save $e")
        }
    }

    /**
     * A missing or unreadable file leaves memory untouched. A failure during parsing leaves the
     * fields already replaced in their new state and the later ones unchanged.
     */
    fun load() {
        val path = ApplicationData.sharedInstance().userDataPath()
        val file = File(path)

        val data = try {
            SafeJSONObject(FileInputStream(file).use { stream -> stream.readBytes().toString(Charsets.UTF_8) })
        } catch (e: Exception) {
            Log.e(TAG, "load $e")
            return
        }

        try {
            data.getJSONObject("ownershipInfo")?.let { json -> ownershipInfo = OwnershipInfo(json) }

            ownershipGroups = data.getJSONObject("ownerships")?.map { keyString, json ->
                Pair(OwnershipGroupKey(keyString), OwnershipGroup(json))
            }?.toMap() ?: emptyMap()

            deletes.clear()
            // Entries are sorted by runtime type: numbers become queued ids and any string becomes
            // a marker.
            data.getJSONArray("deletes")?.forEachObject { item ->
                if (item is Long) {
                    deletes.add(item)
                } else if (item is String) {
                    deletes.add(CommitPoint.point())
                }
            }

            updates.clear()
            data.getJSONArray("updates")?.forEachObject { item ->
                if (item is SafeJSONObject) {
                    updates.add(OwnershipUpdate.fromJson(item))
                } else if (item is String) {
                    updates.add(CommitPoint.point())
                }
            }

            selectedOrder.clear()
            data.getJSONObject("orders")?.forEachString { keyString, value ->
                selectedOrder[OwnershipGroupKey(keyString)] = value
            }

            makeCurrentOwnerships()
        } catch (e: Exception) {
            Log.e(TAG, "load $e")
        }
    }

    /**
     * Markers alone do not count as pending. Checks run in order and stop at the first data set
     * that has pending work.
     */
    fun hasPendingUpdate(context: Context): Boolean {
        if (SettingData.sharedInstance().hasPendingUserProfile()) return true

        if (updates.any { update ->
                update !is CommitPoint
            }) return true

        if (deletes.any { delete ->
                delete !is CommitPoint
            }) return true

        if (NotificationDataSet.dataSet().hasPendingUpdate()) return true

        if (AlertDataSet.dataSet().hasPendingUpdate()) return true

        if (OwnershipPhotoSet.photoSet().hasPendingPhotos()) return true

        return false
    }

    /**
     * Adds up the sizes of every status list in productIds.
     */
    val countAll: Int get() {
        val totalCount = ownershipInfo.productIds.values.fold(0) { acc, list ->
            acc + list.size
        }
        return totalCount
    }

    /**
     * A status missing from productIds counts as zero.
     */
    fun getCount(status: Ownership.Status): Int {
        ownershipInfo.productIds[status.statusName]?.let { result ->
            return result.size
        }
        return 0
    }

    /**
     * Results follow the order of statusSet, and each status contributes its matching pairs in
     * stored order; a status with no list is skipped.
     */
    private fun findOwnershipIdsByProductIdAndStatus(productId: Long, statusSet: List<Ownership.Status>): List<Long> {
        val result = statusSet.mapNotNull { status ->
            ownershipInfo.productIds[status.statusName]?.filter { pair ->
                pair.productId == productId
            }
        }.flatten().map { pair ->
            pair.ownershipId
        }
        return result
    }

    /**
     * Returns the first match in OWNERSHIP_STATUS_CHOICES order, or null when none match.
     */
    fun findOwnershipId(pId: Long): Long? {
        val result = findOwnershipIdsByProductIdAndStatus(pId, Ownership.OWNERSHIP_STATUS_CHOICES)
        return result.firstOrNull()
    }

    /**
     * Liked here means held under OWNERSHIP_STATUS_NOT_OWNED.
     */
    fun likedOwnershipIds(pId: Long): List<Long> {
        return findOwnershipIdsByProductIdAndStatus(pId, listOf(Ownership.OWNERSHIP_STATUS_NOT_OWNED))
    }

    fun liked(pId: Long): Boolean {
        val result = findOwnershipIdsByProductIdAndStatus(pId, listOf(Ownership.OWNERSHIP_STATUS_NOT_OWNED))
        return result.isNotEmpty()
    }

    /**
     * Owned means any status in the choices other than OWNERSHIP_STATUS_NOT_OWNED.
     */
    fun owned(pId: Long): Boolean {
        val result = findOwnershipIdsByProductIdAndStatus(pId, Ownership.OWNERSHIP_STATUS_CHOICES.filter { status -> status != Ownership.OWNERSHIP_STATUS_NOT_OWNED })
        return result.isNotEmpty()
    }

    /**
     * Falls back to the group's first order when nothing is selected or the saved name no longer
     * matches; returns null if the group is not cached or has no orders.
     */
    fun getAccordionOrder(key: OwnershipGroupKey): AccordionOrder? {
        val group = currentGroup(key)
        return group?.orders?.firstOrNull { order ->
            order.name == selectedOrder[key]
        } ?: group?.orders?.firstOrNull()
    }

    fun setAccordionOrder(key: OwnershipGroupKey, order: AccordionOrder?) {
        // A null order is stored as an empty string, so getAccordionOrder falls back to the first
        // order.
        selectedOrder[key] = order?.name ?: ""
        save()
    }

    /**
     * Example: key K, order byName, group A and value type status give K/byName/A/status.
     */
    private fun generateAccordionKey(key: OwnershipGroupKey, order: String, group: String, valueType: String): String {
        return "${key}/${order}/${group}/${valueType}"
    }

    const val KEY_ACCORDION_STATUS: String =  "status"

    fun saveAccordionStates(context: Context, key: OwnershipGroupKey, keyOrder: String, keyGroup: String, closed: Boolean) {
        val preferences = context.getSharedPreferences("Accordions", Context.MODE_PRIVATE)
        val editor = preferences.edit()

        val statusKey = generateAccordionKey(key, keyOrder, keyGroup, KEY_ACCORDION_STATUS)
        editor.putBoolean(statusKey, closed)

        // apply writes to SharedPreferences asynchronously.
        editor.apply()
    }

    fun loadAccordionStates(context: Context, key: OwnershipGroupKey): Map<String, Boolean> {
        val preferences = context.getSharedPreferences("Accordions", Context.MODE_PRIVATE)
        // The non-null assertion throws if the group is not cached or has no orders, so this may
        // only be called after the group has been loaded. Groups never saved default to false.
        val currentOrder = getAccordionOrder(key)!!
        val keyOrder = currentOrder.name

        val states = mutableMapOf<String, Boolean>()
        currentOrder.sortedKeys.forEach { keyGroup ->
            states[keyGroup] = preferences.getBoolean(generateAccordionKey(key, keyOrder, keyGroup, KEY_ACCORDION_STATUS), false)
        }

        return states
    }

    /**
     * Pending photos are deleted while the groups are still known. The queues and any markers are
     * dropped, but selectedOrder, ownershipInfo and fetchedGroups are kept, and save persists the
     * result.
     */
    fun clear(context: Context) {
        ownershipGroups.forEach { (_, group) ->
            group.ownerships.forEach { ownership ->
                OwnershipPhotoSet.photoSet().deletePendingPhotos(ownership.ownershipId)
            }
        }
        ownershipGroups = mutableMapOf()
        updates = mutableListOf()
        deletes = mutableListOf()
        save()

        val preferences = context.getSharedPreferences("Accordions", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.clear()
        editor.apply()
    }

    fun currentLines(): List<String> {
        return currentLines
    }

    /**
     * Appends without sorting or saving; the next makeCurrentOwnerships rebuild drops the line
     * unless some choices list contains it.
     */
    fun addNewLine(line: String): List<String> {
        if (!currentLines.contains(line)) {
            currentLines = currentLines + line
        }
        return currentLines
    }

    fun currentSmkls(): List<String> {
        return currentSmkls
    }

    /**
     * Returns the object itself.
     */
    fun dataSet(): OwnershipDataSet {
        return this
    }
}
