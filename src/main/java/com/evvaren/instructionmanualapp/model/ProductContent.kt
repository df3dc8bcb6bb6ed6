/*
 * Models one piece of product content read from JSON and manages its cached PDF files. The
 * SafeJSONObject constructor fills the fields, and json writes most of them back, leaving out
 * validUntil, bookmarks and unavailableReason. Cached PDFs sit in a folder named by contentID.
 * createStoredPath must create that folder before a file is written at cachedPath, and cacheExists
 * and deleteCache resolve the same path for a given URL.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.SafeDate
import com.evvaren.instructionmanualapp.SafeDateTime
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.dataset.PDFBookmarkSet
import com.evvaren.instructionmanualapp.util.Crypto
import com.evvaren.instructionmanualapp.util.Log

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * { id, name, type, priority, [category,] url, ext_browser_url }
 */
data class ProductContent(

        val contentID: Long,
        val name: String?,
        val type: String?,
        val priority: Long,
        val category: ProductContentCategory?,
        @get:JvmName("urlValue") val URL: String?,
        val extBrowserUrl: String?,
        val pickUp: ProductContentPickUp?,
        val createdOn: SafeDate?,
        val updatedAt: SafeDateTime?,
        val validUntil: SafeDateTime?,
        val bookmarks: PDFBookmarkSet?,
        val unavailableReason: String?,
        val extraDataJson: SafeJSONObject?
) {

    /**
     * url and getURL both return URL, whose getter is renamed urlValue for JVM callers.
     */
    val url: String? = URL
    fun getURL() = URL

    companion object {
        private val TAG = "ProductContent"
        @JvmField
        val CONTENT_TYPE_PDF = "pdf"
        @JvmField
        val CONTENT_TYPE_WEB = "web"
        @JvmField
        val CONTENT_TYPE_PHONE = "phone"

        @JvmStatic
        fun clearPDFCache() {
            // Deletes the whole cache tree, including every content folder, then recreates only
            // the top directory, empty.
            val cachePath = ApplicationData.sharedInstance().productContentsCachePath()
            val cacheDir = File(cachePath)
            CacheManager.removeFile(cacheDir)
            cacheDir.mkdir()
        }

        /**
         * Переносим pdf с кривыми именами из корня
         */
        @JvmStatic
        fun moveWrongPDFFiles() {
            val root = ApplicationData.sharedInstance().documentsRootURL()
            val rootDir = File(root)
            for (file in rootDir.listFiles()!!) {
                if (file.name.startsWith("ProductContents") && file.name.length > 15) {
                    val cachePath = ApplicationData.sharedInstance().productContentsCachePath()
                    // Splits the absolute path around the cache path, treated as a regex, and
                    // keeps the part after it as the name relative to the cache.
                    val path = file.absolutePath.split(cachePath.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val newPath = cachePath + "/" + path[1]
                    // If the rename fails, the file is deleted rather than left in the root.
                    if (!file.renameTo(File(newPath))) {
                        file.delete()
                    }
                }
            }
        }
    }

    constructor() : this(0, null, null, 0, null, null, null, null, null, null, null, null, null, null)

    constructor(name: String?, type: String?, url: String?) : this(0, name, type, 0, null, url, null, null, null, null, null, null, null, null)

    /**
     * A missing id or priority becomes zero, and missing strings, objects and dates become null;
     * bookmarks are always built from the id.
     */
    constructor(obj: SafeJSONObject) : this(
            obj.getLongOrZero("id"),
            obj.getStringOrNull("name"),
            obj.getStringOrNull("type"),
            obj.getLongOrZero("priority"),
            obj.getJSONObject("category")?.let { ProductContentCategory(it) },
            obj.getStringOrNull("url"),
            obj.getStringOrNull("ext_browser_url"),
            obj.getJSONObject("pickup")?.let { ProductContentPickUp(it) },
            obj.getDateOrNull("created_on"),
            obj.getDateTimeOrNull("updated_at"),
            obj.getDateTimeOrNull("valid_until"),
            PDFBookmarkSet(obj.getLongOrZero("id")),
            obj.getStringOrNull("unavailable_reason"),
            obj.getJSONObject("ext_data")
    )

    /**
     * This is recomputed on each read, so contentID 42 gives the cache path plus "/42".
     */
    private val storedPath: String
        get() = ApplicationData.sharedInstance().productContentsCachePath() + "/" + contentID

    fun createStoredPath() {
        val filePath = storedPath
        File(filePath).mkdirs()
    }

    /**
     * The URL is form-encoded as UTF-8. If that exceeds 200 characters, the hex SHA-256 of the raw
     * URL is used instead to keep the name bounded. A null URL gives storedPath plus
     * "/content.pdf".
     */
    fun cachedPath(webPdfUrl: String?): String {
        val encodedUrl = if (webPdfUrl == null) "" else {
            try {
                URLEncoder.encode(webPdfUrl, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                Log.e(TAG, "Unsupported encoding: UTF-8", e)
                ""
            }.let {
                if (it.length > 200) {
                    val md = MessageDigest.getInstance("SHA-256")
                    Crypto.bytesToHex(md.digest(webPdfUrl.toByteArray()))
                } else it
            }
        }
        return storedPath + "/content" + encodedUrl + ".pdf"
    }

    /**
     * A null URL counts as not cached.
     */
    fun cacheExists(webPdfCacheUrl: String?): Boolean {
        return webPdfCacheUrl?.let {
            val filePath = cachedPath(webPdfCacheUrl)
            File(filePath).exists()
        } ?: false
    }

    /**
     * Returns false for a null URL, or when the delete fails or throws.
     */
    fun deleteCache(url: String?): Boolean {
        if (url == null) {
            return false
        }
        val filePath = cachedPath(url)
        return try {
            File(filePath).delete()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * With no validUntil, content is valid for any date; otherwise only while validUntil is after
     * the given date.
     */
    fun isValid(date: SafeDateTime): Boolean {
        return validUntil?.after(date) ?: true
    }

    val json: SafeJSONObject get() {
        return SafeJSONObject.Builder().apply {
            put("id", contentID)
            name?.let { put("name", it) }
            type?.let { put("type", it) }
            put("priority", priority)
            category?.let { put("category", it.json) }
            URL?.let { put("url", it) }
            extBrowserUrl?.let { put("ext_browser_url", it) }
            pickUp?.let { put("pickup", it.json) }
            createdOn?.let { put("created_on", it) }
            updatedAt?.let { put("updated_at", it) }
            extraDataJson?.let { put("ext_data", it) }
        }.build()
    }

    /**
     * Only the ID, name, type, priority and both URLs count, so category, pickup, date or
     * extra-data changes are not reported.
     */
    fun hasUpdate(old: ProductContent): Boolean {
        return this.contentID != old.contentID ||
                this.name != old.name ||
                this.type != old.type ||
                this.priority != old.priority ||
                this.URL != old.URL ||
                this.extBrowserUrl != old.extBrowserUrl
        }

}
