/*
 * Stores each piece of content as a JSON text file in the contents data directory, with one file
 * per combination of product, article and ownership IDs. Key builds the file name from those three
 * numbers, and keys() parses stored names back into Keys. As a result, add, exists, get and remove
 * all reach the same file for the same IDs. Failures in get and remove come back as null or false
 * rather than as exceptions.
 */
package com.evvaren.instructionmanualapp.dataset

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.model.Contents
import com.evvaren.instructionmanualapp.util.Log
import java.io.File
import java.io.IOException

/**
 * マイプロダクト、アーティクル表示等のコンテンツ情報管理
 */
object ContentsDataSet {
    private const val TAG = "ContentsDataSet"

    /**
     * For IDs 12, 0, 0 the file name is 12-0-0.dat, the dash-separated form that keys() splits to
     * rebuild the Key.
     */
    data class Key(val productId: Long, val articleId: Long, val ownershipId: Long) {
        val filename: String
            get() = String.format("%d-%d-%d.dat", productId, articleId, ownershipId)
    }

    fun add(
        productId: Long,
        articleId: Long = 0,
        ownershipId: Long = 0,
        value: SafeJSONObject
    ) {
        try {
            // mkdir creates only the last directory level, and its result is ignored; writeText
            // then overwrites any file already stored for the same key.
            ApplicationData.sharedInstance().contentsDataDir().let { dir ->
                dir.mkdir()
                File(dir, Key(productId, articleId, ownershipId).filename).apply {
                    writeText(SafeJSONObject.Builder(value).toString())
                }
            }
        } catch (ex: Exception) {
            // Any failure is only logged, so callers cannot tell whether the write happened.
            Log.e(TAG, "Unknown exception occurred", ex)
        }
    }

    fun exists(
        productId: Long,
        articleId: Long = 0,
        ownershipId: Long = 0
    ): Boolean {
        return ApplicationData.sharedInstance().contentsDataDir().let { dir ->
            return File(dir, Key(productId, articleId, ownershipId).filename).exists()
        }
    }

    fun get(
            productId: Long,
            articleId: Long = 0,
            ownershipId: Long = 0
    ): Contents? {
        try {
            // A missing or unreadable file raises IOException and yields null without logging;
            // other errors such as bad JSON are logged and also yield null.
            ApplicationData.sharedInstance().contentsDataDir().let { dir ->
                return Contents(SafeJSONObject(File(dir, Key(productId, articleId, ownershipId).filename).readText()))
            }
        } catch (ex: IOException) {
             // Do nothing.
        } catch (ex: Exception) {
            Log.e(TAG, "Unknown exception occurred", ex)
        }
        return null
    }

    fun keys(): List<Key> {
        // list returns null when the directory is absent or unreadable, and that turns into an
        // empty list below.
        val keys = ApplicationData.sharedInstance().contentsDataDir().list { _, name -> name.endsWith(".dat") }
        // dropLast(4) strips .dat, so 5-7-0.dat becomes [5, 7, 0]; a .dat name that does not split
        // into three numbers throws here.
        return keys?.map { it.dropLast(4).split("-") }
            ?.map { Key(it[0].toLong(), it[1].toLong(), it[2].toLong()) } ?: listOf()
    }

    /**
     * Returns true only when the file existed and was deleted.
     */
    fun remove(key: Key): Boolean {
        try {
            ApplicationData.sharedInstance().contentsDataDir().let { dir ->
                return File(dir, key.filename).delete()
            }
        } catch (ex: IOException) {
            // Do nothing.
        } catch (ex: Exception) {
            Log.e(TAG, "Unknown exception occurred", ex)
        }
        return false
    }

    fun dataSet(): ContentsDataSet {
        return this
    }

}
