/*
 * Loads images into ImageViews in two stages: a LocalCacheTask on LOAD_CACHE_EXECUTOR checks a
 * disk cache and reports hits, then gives each expired or missing URL its own DownloadTask on
 * DOWNLOAD_EXECUTOR, which fetches the image, stores it and reads it back. Cached files sit under
 * imagesCachePath in 256 subdirectories named by two hex digits. Each file is named by a key
 * derived from the URL, and the key's first two characters pick the subdirectory. An ImageView's
 * tag holds the URL it currently wants, and results for any other URL are reported as canceled
 * instead of shown.
 */
package com.evvaren.instructionmanualapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.widget.ImageView
import com.evvaren.instructionmanualapp.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.net.MalformedURLException
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Date

object CacheManager {

    enum class ResultStatus {
        SUCCESS,
        FAILED,
        CANCEL
    }

    /**
     * shouldCancel is checked twice: in the background before the cache lookup, and again on the
     * main thread just before delivery. onFailed, onComplete or onCanceled is then called for each
     * published result.
     */
    interface OnCompleteCallback {
        fun shouldCancel(url: String): Boolean
        fun onFailed(image: Bitmap?, userData: Any, url: String)
        fun onComplete(image: Bitmap?, userData: Any, url: String)
        fun onCanceled(image: Bitmap?, userData: Any, url: String)
    }

    class Size(var width: Int, var height: Int)

    /**
     * Carries one request through both tasks. userData is handed back to the callback unchanged,
     * and queryParams starts as an empty Payload that is sent with the download request.
     */
    class CacheParam internal constructor(
        val url: String,
        val defaultImage: Bitmap?,
        val requestSize: Size?,
        val userData: Any,
        val callback: OnCompleteCallback
    ) {
        val queryParams: NetworkManager.Payload = NetworkManager.Payload()
    }

    class CacheProgress internal constructor(
        val param: CacheParam,
        val image: Bitmap?,
        val status: ResultStatus
    ) {
        /**
         * Runs on the main thread from onProgressUpdate. The cancel check is repeated here because
         * the target may have changed while the work ran in the background. When it reports true,
         * any status, SUCCESS included, is delivered through onCanceled together with the image.
         */
        fun callback(TAG: String, isCancelled: Boolean) {
            val cb = param.callback
            val i = image
            val uData = param.userData
            val u = param.url
            val canceled = isCancelled || cb.shouldCancel(param.url)
            if (canceled) {
                Log.d(TAG, "execute: progress this task force canceled " + param.url)
                Log.d(TAG, "execute: progress updated " + param.url + " -> status is " + ResultStatus.CANCEL)
                cb.onCanceled(i, uData, u)
                return
            }
            Log.d(TAG, "execute: progress updated " + param.url + " -> status is " + status)
            when (status) {
                ResultStatus.SUCCESS -> cb.onComplete(i, uData, u)
                ResultStatus.FAILED -> cb.onFailed(i, uData, u)
                ResultStatus.CANCEL -> cb.onCanceled(i, uData, u)
            }
        }
    }

    class LocalCacheTask : AsyncTask<CacheParam, CacheProgress, ArrayList<CacheParam>>() {
        /**
         * Results are sorted per param. An empty URL gives FAILED with the default image, a
         * cancelled request gives CANCEL, and a fresh cache entry gives SUCCESS. Everything else
         * is collected and returned so onPostExecute can start downloads for it.
         */
        override fun doInBackground(vararg params: CacheParam): ArrayList<CacheParam> {
            Log.d(TAG, "execute: ${params.size} items")
            val wait = ArrayList<CacheParam>(params.size)
            for (param in params) {
                Log.d(TAG, "execute: url ${param.url}")
                val cb = param.callback
                if (param.url.isEmpty()) {
                    publishProgress(CacheProgress(param, param.defaultImage, ResultStatus.FAILED))
                    continue
                }

                if (isCancelled || cb.shouldCancel(param.url)) { // used for get tag and stop executing this task.
                    publishProgress(CacheProgress(param, param.defaultImage, ResultStatus.CANCEL))
                    continue
                }

                // A missing file has lastModified 0, so isExpired also sends never-cached URLs to
                // the download list.
                if (!isExpired(param.url)) {
                    val j =
                        getCachedImage(param.url, param.requestSize) ?: param.defaultImage
                    publishProgress(CacheProgress(param, j, ResultStatus.SUCCESS))
                    continue
                }

                wait.add(param)
            }
            return wait
        }

        override fun onProgressUpdate(vararg values: CacheProgress) {
            for (cacheProgress in values) {
                cacheProgress.callback(TAG, isCancelled)
            }
        }

        /**
         * Runs on the main thread once the cache pass has finished, so downloads start only after
         * every hit in this task has been published.
         */
        override fun onPostExecute(pendingParams: ArrayList<CacheParam>) {
            // each expired or missing image gets its own download task
            pendingParams.map {
                DownloadTask().executeOnExecutor(DOWNLOAD_EXECUTOR, it)
            }
        }

        companion object {
            private const val TAG = "LocalCacheTask"
        }
    }

    class DownloadTask : AsyncTask<CacheParam, CacheProgress, Unit>() {
        /**
         * shouldCancel is not checked before fetching here, so a download that is no longer wanted
         * still runs and is only turned into a cancel when it is delivered.
         */
        override fun doInBackground(vararg params: CacheParam) {
            Log.d(TAG, "download: ${params.size} items")
            for (param in params) {
                if (param.url.isEmpty()) {
                    publishProgress(CacheProgress(param, param.defaultImage, ResultStatus.FAILED))
                    continue
                }
                // After a successful fetch the bitmap is written to disk and then read back
                // through getCachedImage, so requestSize scaling applies. If the write or the read
                // fails, the full-size downloaded bitmap is used instead.
                val (bitmap, status) = fetchImage(param)
                val cacheProgress = if (status == ResultStatus.SUCCESS) {
                    bitmap?.let {
                        CacheManager.storeImage(param.url, it)
                    }
                    CacheProgress(
                        param,
                        getCachedImage(param.url, param.requestSize) ?: bitmap,
                        status
                    )
                } else {
                    CacheProgress(param, bitmap, status)
                }
                publishProgress(cacheProgress)
            }
        }

        override fun onProgressUpdate(vararg values: CacheProgress) {
            for (cacheProgress in values) {
                cacheProgress.callback(TAG, isCancelled)
            }
        }

        /**
         * Returns the decoded bitmap with SUCCESS. A non-ok response, a body that will not decode,
         * a malformed URL or any other exception gives defaultImage with FAILED.
         */
        private fun fetchImage(param: CacheParam): Pair<Bitmap?, ResultStatus> {
            return try {
                Log.d(TAG, "request to get resource from url ${param.url}")
                val resp = NetworkManager.get(
                    param.url,
                    param.queryParams,
                    null,
                    true,
                    true,
                    3_000,
                    60_000, null
                )
                if (resp.ok()) {
                    Log.d(TAG, "succeeded to get resource from url ${param.url}")
                    // use closes the stream, and the return inside this inline lambda returns from
                    // fetchImage itself.
                    resp.resultAsStream.use { stream ->
                        val bitmap = BitmapFactory.decodeStream(stream)
                        return if (bitmap != null) {
                            Log.d(TAG, "succeeded to decode url '${param.url}’ into bitmap")
                            Pair(bitmap, ResultStatus.SUCCESS)
                        } else {
                            Log.e(TAG, "failed to decode url '${param.url}’ into bitmap")
                            Pair(param.defaultImage, ResultStatus.FAILED)
                        }
                    }
                } else {
                    Log.d(TAG, "failed to get resource from url ${param.url} with response code ${resp.statusCode}")
                    Pair(param.defaultImage, ResultStatus.FAILED)
                }
            } catch (e: MalformedURLException) {
                Log.e(TAG, "the specified url '${param.url}' is invalid")
                Pair(param.defaultImage, ResultStatus.FAILED)
            } catch (e: Exception) {
                Log.e(TAG, "the specified url '${param.url}' caused unknown exception", e)
                Pair(param.defaultImage, ResultStatus.FAILED)
            }
        }

        companion object {
            private const val TAG = "DownloadTask"
        }
    }

    /**
     * Runs on first access to the object, so the 256 subdirectories exist before storeImage opens
     * a FileOutputStream in one. Without them the open throws IOException, which storeImage only
     * logs.
     */
    init {
        sharedInstance().createDirectoriesAtPath(ApplicationData.sharedInstance().imagesCachePath())
    }

    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. That exceeds Int's maximum of 2,147,483,647,
     * which is why every factor is a Long.
     */
    private const val EXPIRATION_TIME = 30L * 24L * 60L * 60L * 1000L /* 30days in ms */
    /**
     * Affects only the JPEG path; PNG is lossless and ignores the quality value.
     */
    private const val COMPRESS_QUALITY = 80

    private val LOAD_CACHE_EXECUTOR = SerialExecutor()
    private val DOWNLOAD_EXECUTOR = SerialExecutor()

    private const val TAG = "CacheManager"

    @JvmStatic
    fun sharedInstance(): CacheManager {
        return this
    }


    @JvmStatic
    fun clearImageCache() {
        val path = ApplicationData.sharedInstance().imagesCachePath()
        sharedInstance().removeDirectoriesAtPath(path)
        sharedInstance().createDirectoriesAtPath(path)
    }

    @JvmStatic
    fun getDirSize(dir: File): Long {
        if (!dir.isDirectory) {
            return dir.length()
        }
        var result: Long = 0
        val fileList = dir.listFiles() ?: return 0
        for (i in fileList.indices) {
            if (fileList[i].isDirectory) {
                result += getDirSize(fileList[i])
            } else {
                result += fileList[i].length()
            }
        }
        return result
    }

    @JvmStatic
    fun removeFile(aFile: File) {
        if (!aFile.exists()) {
            return
        }
        if (aFile.isFile) {
            Log.d(TAG, "removeFile , file.name = " + aFile.name + " , " + aFile.path)
            aFile.delete()
        } else {
            val files = aFile.listFiles() ?: return
            for (file in files) {
                removeFile(file)
            }
        }
    }

    @JvmStatic
    fun storeImage(url: String, image: Bitmap) {
        try {
            val key = keyForURL(url)
            val path = imagePathForKey(key)
            // PNG keeps transparency. Opaque bitmaps use JPEG at COMPRESS_QUALITY. The key depends
            // on the URL only, so all requested sizes share one file.
            val format = if (image.hasAlpha()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            FileOutputStream(path).use { fosImage ->
                image.compress(format, COMPRESS_QUALITY, fosImage)
            }
        } catch (e: IOException) {
            Log.e(TAG, "storeImage $e")
        }
    }

    /**
     * Matches the two-level cache layout: it empties each subdirectory, then deletes it. The root
     * directory stays.
     */
    private fun removeDirectoriesAtPath(path: String) {
        val files = File(path).listFiles() ?: emptyArray()
        for (file in files) {
            val fs = file.listFiles() ?: emptyArray()
            for (f in fs) {
                f.delete()
            }
            file.delete()
        }
    }

    private fun createDirectoriesAtPath(path: String) {
        run {
            /* create the root cache directory if it is missing */
            val dirFile = File(path)
            val isDir = dirFile.isDirectory
            if (!dirFile.exists() || !isDir) {
                dirFile.mkdir()
            }
        }

        // Makes 256 directories, "00" through "FF" (for example n = 10 gives "/0A"), matching the
        // two-hex-digit prefix that imagePathForKey takes from the key.
        for (n in 0x00..0xFF) {
            var fpath = path + String.format("/%02X", n)
            val dirFile = File(fpath)
            val isDir = dirFile.isDirectory
            if (!dirFile.exists() || !isDir) {
                dirFile.mkdir()
            }
        }
    }

    /**
     * Called on the main thread. A blank URL clears the tag, shows defaultImage and calls
     * onComplete(default, false) without calling onFinished. A URL equal to the current tag starts
     * no new load.
     */
    fun loadImage(
            imageView: ImageView,
            url: String?,
            defaultImage: Bitmap?,
            size: Size?,
            loadingImage: Int? = null,
            // Told of every load this call starts, also of a cancelled one (isCanceled true).
            onFinished: ((bitmap: Bitmap?, isCanceled: Boolean) -> Unit)? = null,
            onComplete: ((bitmap: Bitmap?, success: Boolean) -> Unit)? = null,
    ) {
        if (url.isNullOrBlank()) {
            imageView.tag = null
            imageView.setImageBitmap(defaultImage)
            onComplete?.let { it(defaultImage, false) }
            return
        }
        // onComplete is told success with a null bitmap even if the earlier load for this URL is
        // still in flight.
        if ((imageView.tag as String?) == url) {
            onComplete?.let { it(null, true) }
            return
        }
        if (loadingImage != null) {
            imageView.setImageResource(loadingImage)
        } else {
            imageView.setImageBitmap(null)
        }
        imageView.tag = url
        // The ImageView itself is passed as userData. shouldCancel compares the tag with the URL,
        // so setting the view to a different URL cancels older requests both in the background and
        // at delivery.
        loadImageWithURL(url, defaultImage, size, imageView, object : OnCompleteCallback {
            override fun shouldCancel(url: String): Boolean {
                return (imageView.tag as String?) != url
            }

            override fun onFailed(image: Bitmap?, userData: Any, url: String) {
                setImage(image, url, false)
            }

            override fun onComplete(image: Bitmap?, userData: Any, url: String) {
                setImage(image, url, true)
            }

            // A result is ignored if the view has been re-tagged since. onFinished gets isCanceled
            // false for both success and failure.
            fun setImage(image: Bitmap?, url: String, success: Boolean) {
                if ((imageView.tag as String?) == url) {
                    imageView.setImageBitmap(image)
                    onComplete?.let { it(image, success) }
                    onFinished?.invoke(image, false)
                }
            }

            // A cancel leaves the view untouched, since it may already show another URL's image.
            override fun onCanceled(image: Bitmap?, userData: Any, url: String) {
                onFinished?.invoke(image, true)
            }
        })
    }

    private fun loadImageWithURL(
            url: String,
            defaultImage: Bitmap?,
            requestSize: Size?,
            userData: Any,
            callback: OnCompleteCallback
    ) {
        LocalCacheTask().executeOnExecutor(
            LOAD_CACHE_EXECUTOR,
            CacheParam(url, defaultImage, requestSize, userData, callback)
        )
    }

    /**
     * Inputs under 80 characters give the low byte of the character-code sum, as two hex digits,
     * followed by the URL-encoded input. For example "ab" gives 97 + 98 = 195 = 0xC3, so the key
     * is "C3ab". Longer inputs give uppercase MD5 hex; BigInteger drops leading zeros, so that key
     * can be shorter than 32 characters.
     */
    private fun md5(input: String): String {
        // short inputs use a checksum byte followed by the URL-encoded input; longer ones are hashed
        if (input.length < 80) {
            var sum = 0
            for (c in input) {
                sum += c.toInt()
            }
            return String.format("%02X%s", sum and 0xff, URLEncoder.encode(input, "UTF-8"))
        }
        return try {
            val md = MessageDigest.getInstance("MD5")
            md.update(input.toByteArray())
            BigInteger(1, md.digest()).toString(16).uppercase()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            ""
        }
    }

    private fun keyForURL(url: String): String {
        return md5(url)
    }

    private fun keyForURLAndSize(url: String?, size: Size?): String? {
        return if (url != null && url.isNotEmpty()) {
            md5(if (size != null) url + size.width + "x" + size.height else url)
        } else {
            null
        }
    }

    /**
     * The first two key characters select the subdirectory; for example the key "C3ab" maps to
     * "<cache>/C3/C3ab".
     */
    private fun imagePathForKey(key: String): String {
        val path = ApplicationData.sharedInstance().imagesCachePath()
        val sub = key.substring(0, 2)
        return "$path/$sub/$key"
    }

    /**
     * Checks if the cached image has expired.
     * @param url
     * @return `true` if the cached image is older than [EXPIRATION_TIME] or does not exist
     */
    fun isExpired(url: String): Boolean {
        // A missing file has lastModified 0, so currentTime minus 0 is far beyond 30 days and the
        // result is true.
        val key = keyForURL(url)
        val path = imagePathForKey(key)
        val img = File(path)
        val lastModified = img.lastModified()
        val currentTime = Date().time
        return currentTime - lastModified > EXPIRATION_TIME
    }

    /**
     * cacheKey is the URL itself, hashed again here. The first decode reads bounds only. The scale
     * compares the image with the request: a landscape request uses heights, otherwise widths.
     */
    private fun getCachedImage(cacheKey: String, requestSize: Size?): Bitmap? {
        val key = keyForURL(cacheKey)
        val path = imagePathForKey(key)
        val options: BitmapFactory.Options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        return if (requestSize != null && requestSize.width > 0 && requestSize.height > 0) {
            BitmapFactory.decodeFile(path, options)
            // For example, a 1000×800 image with a 150×300 request uses widths: 1000 / 150 ≈ 6.67.
            // Halving gives 3.33 (sample 2), then 1.67 (sample 4). The image decodes at 250×200
            // and is then scaled to 150×120.
            var scale = if (requestSize.width > requestSize.height) {
                options.outHeight.toFloat() / requestSize.height.toFloat()
            } else {
                options.outWidth.toFloat() / requestSize.width.toFloat()
            }
            // Clamping to 1 means an image smaller than the request is never enlarged.
            if (scale < 1) {
                scale = 1F
            }
            var sampleSize = 1
            while (scale >= 2.0F) { // zoomOut - simple sample for images that were loaded too large
                scale /= 2F
                sampleSize *= 2
            }
            options.inSampleSize = sampleSize // sample size must be power of 2
            options.inJustDecodeBounds = false
            // With inJustDecodeBounds false, outWidth and outHeight now hold the sampled size, so
            // dividing by the remaining scale gives the final size. A missing file decodes to
            // null, so null is returned.
            BitmapFactory.decodeFile(path, options)?.let {
                Bitmap.createScaledBitmap(
                    it,
                    options.outWidth.div(scale).toInt(),
                    options.outHeight.div(scale).toInt(),
                    true)
            }
        } else {
            // Without a usable size the file is decoded at full resolution. A missing file returns
            // null.
            BitmapFactory.decodeFile(path)
        }
    }
}
