/*
 * Keeps the bookmarks of one content item in memory and mirrors them to a JSON file whose path is
 * built from the content ID. The constructor loads that file, and every add, remove or rename
 * rewrites the whole file at once. Adds and removes also send a tracking event. On disk the data
 * is an object whose "bookmarks" array holds each bookmark's json.
 */
package com.evvaren.instructionmanualapp.dataset

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.model.PDFBookmark
import com.evvaren.instructionmanualapp.util.EventTracker
import com.evvaren.instructionmanualapp.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.PrintWriter
import java.io.Serializable

class PDFBookmarkSet(contentID: Long) : Serializable {
    private var filePath: String = ApplicationData.sharedInstance().bookmarksPathWithContentID(contentID)
    private val items: MutableList<PDFBookmark> = mutableListOf()

    init {
        // Loading here fills items from disk at once; a missing or unreadable file leaves the list
        // empty, because load swallows every exception.
        load()
    }

    fun count() : Int {
        return items.count()
    }

    /**
     * The index must lie in 0 until count(); anything else throws from the list.
     */
    fun itemAtIndex(index: Int) : PDFBookmark {
        return items[index]
    }

    fun addWithTitle(title: String, pageNumber: Int, contentID: Long) {
        items.add(PDFBookmark(title, pageNumber))
        save()

        EventTracker.Event.ContentsAddPdfBookmark(
            contentID,
            pageNumber
        ).send()
    }

    /**
     * The content ID and page number only feed the tracking event and are not checked against the
     * bookmark being removed.
     */
    fun removeAtIndex(index: Int, contentId: Long, pageNumber: Int) {
        items.removeAt(index)
        save()

        EventTracker.Event.ContentsRemovePdfBookmark(
            contentId, pageNumber
        ).send()
    }

    fun renameAtIndex(index: Int, newTitle: String) {
        items[index].title = newTitle
        save()
    }

    fun load() {
        try {
            val input = FileInputStream(filePath)
            val buffer = ByteArray(input.available())
            input.read(buffer)
            input.close()
            val text = String(buffer)

            val json = SafeJSONObject(text)
            // Clearing happens only after the text has parsed, so a failed parse keeps the items
            // already in memory.
            items.clear()
            val itemsArray = json.getJSONArray("bookmarks")
            itemsArray?.forEach { obj ->
                val inst = PDFBookmark(obj)
                items.add(inst)
            }
        } catch (e: Exception) {
            // nop
        }
    }

    fun save() {
        try {
            val itemJsons = SafeJSONArray.Builder().putIter(items) {
                it.json
            }
            val json = SafeJSONObject.Builder()
            json.put("bookmarks", itemJsons.build())

            val file = File(filePath)
            // The parent directory may not exist yet on the first save, so it is created here.
            file.parentFile.mkdirs()
            // FileWriter truncates the file, so each save replaces the whole list.
            val out = PrintWriter(BufferedWriter(FileWriter(file)))
            out.write(json.toString())
            out.close()
        } catch (e: Exception) {
            Log.e(TAG, "save ${e}")
        }
    }

    companion object {
        private const val TAG = "PDFBookmarkSet"
    }
}
