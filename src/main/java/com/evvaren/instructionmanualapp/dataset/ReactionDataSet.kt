/*
 * Holds, as a single shared instance, a queue of pending reaction updates that is persisted to a
 * JSON file, plus a map of liked products derived from that queue. A commit-point marker in the
 * queue separates the updates being sent from those added later. changeContent appends and saves.
 * beginCommit appends the marker, and changeSet returns the updates before it.
 * endCommitWithSuccess drops the sent prefix, or only the marker, then rebuilds the liked map and
 * saves. On disk the marker is written as the string CommitPoint.value(), and load turns any
 * string entry back into CommitPoint.point().
 */
package com.evvaren.instructionmanualapp.dataset

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.model.CommitPoint
import com.evvaren.instructionmanualapp.model.ReactionUpdate
import com.evvaren.instructionmanualapp.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.PrintWriter
import java.util.Date

class ReactionDataSet private constructor() {
    /**
     * Entries are either ReactionUpdate or CommitPoint, hence Any; the order is the order in which
     * they were added.
     */
    private var updates: MutableList<Any> = mutableListOf()
    private var likedMap: MutableMap<Long, Boolean> = mutableMapOf()

    init {
        load()
    }

    /**
     * True whenever the list holds an entry equal to CommitPoint.point().
     */
    fun isBeingCommitted() = updates.contains(CommitPoint.point())

    fun changeContent(refererType: String, refererId: String, action: String, productId: Long, url: String?, category: String?) {
        synchronized(this) {
            val updatedAt = ApplicationData.sharedInstance().dateTimeFormatter(Date())
            val update = ReactionUpdate(refererType, refererId, action, productId, url, updatedAt, category)
            updates.add(update)
            save()
        }
    }

    /**
     * This only changes memory. It is not saved, and the next updateLikedMap call rebuilds the map
     * from the queue and drops it.
     */
    fun like(productId: Long) {
        likedMap[productId] = true
    }
    fun beginCommit() {
        // Keeps a second marker out of the queue, so a commit that is already in progress is not
        // split.
        if (isBeingCommitted()) return
        synchronized(this) {
            updates.add(CommitPoint.point())
            save()
        }
    }

    @Suppress("unused")
    fun endCommitWithSuccess(success: Boolean) {
        synchronized(this) {
            val commitPoint = CommitPoint.point()
            val offset = updates.indexOf(commitPoint)
            if (offset >= 0) {
                // on success drop everything up to and including the commit point, otherwise only the commit point
                val end = if (success) offset + 1 else 1
                val begin = if (success) 0 else offset
                // Example with [A, B, P, C] and P at offset 2. On success, end=3 and begin=0
                // remove A, B and P, which leaves [C]. On failure, end=1 and begin=2 remove only
                // P, which leaves [A, B, C] for the next commit.
                for (i in 0 until end) {
                    // shift
                    updates.removeAt(begin)
                }
            }
            // The map is rebuilt from what remains, so after a successful commit the products
            // liked only in the sent updates read as not liked.
            updateLikedMap()
            save()
        }
    }

    fun updateLikedMap() {
        likedMap.clear()
        // Entries are walked in order, so the last like or unlike for a product wins; other
        // actions and markers are skipped.
        for (i in 0 until updates.size) {
            val r = updates[i]
            if (r.javaClass.simpleName == "ReactionUpdate") {
                r as ReactionUpdate
                if (r.action == "like") {
                    likedMap[r.product_id] = true
                }
                if (r.action == "unlike") {
                    likedMap[r.product_id] = false
                }
            }
        }
    }

    /**
     * Only ReactionUpdate entries are included. Updates added after the commit point are not
     * included.
     */
    fun changeSet() : SafeJSONArray {
        val builder = SafeJSONArray.Builder()
        for (i in 0 until updates.size) {
            val obj = updates[i]
            // Only the entries before the first marker are returned; with no marker, every update
            // is returned.
            if (obj is CommitPoint) break
            if (obj is ReactionUpdate) {
                builder.put(obj.json)
            }
        }
        return builder.build()
    }

    /**
     * A product with no like or unlike in the queue counts as not liked.
     */
    fun liked(productId: Long) = likedMap[productId] ?: false


    fun load() {
        val path = ApplicationData.sharedInstance().reactionDataPath()
        try {
            val input = FileInputStream(path)
            val buffer = ByteArray(input.available())
            input.read(buffer)
            input.close()
            val text = String(buffer)

            val json = SafeJSONObject(text)
            // The list is cleared only after the file has parsed, so a bad file leaves the current
            // queue as it is.
            updates.clear()
            val updatesArray = json.getJSONArray("updates")
            // JSON objects become updates and any string becomes the marker; entries of other
            // types are dropped.
            updatesArray?.forEachObject { obj ->
                when (obj) {
                    is SafeJSONObject -> updates.add(ReactionUpdate(obj))
                    is String -> updates.add(CommitPoint.point())
                }
            }
            updateLikedMap()
        } catch (e: Exception) {
            Log.e(TAG, "load ${e}")
        }
    }

    fun save() {
        val path = ApplicationData.sharedInstance().reactionDataPath()
        try {
            val builder = SafeJSONObject.Builder()

            val builderUpdates = SafeJSONArray.Builder()
            for (i in 0 until updates.count()) {
                val item = updates[i]
                if (item is ReactionUpdate) {
                    builderUpdates.put(item.json)
                } else if (item is CommitPoint) {
                    // The marker is written as a plain string so that load can tell it apart from
                    // update objects.
                    builderUpdates.put(CommitPoint.value())
                }
            }
            builder.put("updates", builderUpdates.build())

            val file = File(path)
            file.parentFile.mkdirs()
            val out = PrintWriter(BufferedWriter(FileWriter(file)))
            out.write(builder.toString())
            out.close()
        } catch (e: Exception) {
            Log.e(TAG, "save ${e}")
        }
    }

    fun removeCommitPoint() {
        val point = CommitPoint.point()
        // This removes only the first matching marker, and it neither saves nor rebuilds the liked
        // map.
        updates.remove(point)
    }

    companion object {
        private const val TAG = "ReactionDataSet"
        private var sSharedDataSets: ReactionDataSet? = null
        fun reactionDataSet() : ReactionDataSet {
            // The instance is created lazily on the first call, and creating it loads the file.
            if (sSharedDataSets == null) sSharedDataSets = ReactionDataSet()
            return sSharedDataSets!!
        }

    }
}
