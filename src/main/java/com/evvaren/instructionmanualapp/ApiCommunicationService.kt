/*
 * Runs a background sync when started: it calls the home API and builds a chain of network
 * requests that deletes and uploads ownership photos and fetches missing details for current
 * articles and ownerships. Two flags in the companion object stop a second start from relaunching
 * either job while it runs. Each job's completion callback sets its flag back to IDLE and calls
 * finishIfAllDone, which stops the service once both are IDLE. The photo chain is cancelled if it
 * is still running after the timeout, and when it completes it broadcasts PHOTO_UPDATED.
 */
package com.evvaren.instructionmanualapp

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Handler
import android.os.MemoryFile
import com.evvaren.instructionmanualapp.dataset.ContentsDataSet
import com.evvaren.instructionmanualapp.dataset.CurationDataSet
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.dataset.OwnershipPhotoSet
import com.evvaren.instructionmanualapp.util.Log
import java.io.IOException

class ApiCommunicationService: IntentService("ApiCommunicationService") {
    enum class ApiCommunicationServiceStatus {
        IDLE,
        RUNNING
    }

    companion object {
        private const val TAG = "ApiCommunicationService"

        fun newIntent(context: Context): Intent {
            return Intent(context, ApiCommunicationService::class.java)
        }
        /**
         * These flags live in the companion object, so they outlast a single onHandleIntent call
         * and are seen by later intents.
         */
        private var homeApiStatus: ApiCommunicationServiceStatus = ApiCommunicationServiceStatus.IDLE
        private var photoUploadStatus: ApiCommunicationServiceStatus = ApiCommunicationServiceStatus.IDLE

        /**
         * The timeout is in seconds and is multiplied by 1000 for postDelayed, so 100 s becomes
         * 100000 ms.
         */
        private const val TIME_OUT_SEC: Long = 100
        private val SERIAL_EXECUTOR = SerialExecutor()
    }

    override fun onCreate() {
        super.onCreate()
        Log.e(TAG, "Start service")
    }

    /**
     * Both completion callbacks call this, and only the one that finishes second finds both flags
     * IDLE and stops the service.
     */
    private fun finishIfAllDone() {
        if (homeApiStatus == ApiCommunicationServiceStatus.IDLE &&
            photoUploadStatus == ApiCommunicationServiceStatus.IDLE) {
            Log.i(TAG, "Stop service")
            stopSelf()
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // Each job is guarded separately, so an intent that arrives while only the upload is
        // running still starts the home API.
        if (homeApiStatus == ApiCommunicationServiceStatus.RUNNING) {
            Log.w(TAG, "Home API has already been started.")
        } else {
            homeApiStatus = ApiCommunicationServiceStatus.RUNNING
            APICommunicator.invokeHomeApi({
                homeApiStatus = ApiCommunicationServiceStatus.IDLE
                finishIfAllDone()
            }, {
                Log.d(TAG, "onError : $it")
                homeApiStatus = ApiCommunicationServiceStatus.IDLE
                finishIfAllDone()
            })
        }

        if (photoUploadStatus == ApiCommunicationServiceStatus.RUNNING) {
            Log.w(TAG, "Photo upload has already been started.")
        } else {
            photoUploadStatus = ApiCommunicationServiceStatus.RUNNING
            val task = startUpload {
                photoUploadStatus = ApiCommunicationServiceStatus.IDLE
                finishIfAllDone()
                baseContext.sendBroadcast(Intent().apply {
                    action = "PHOTO_UPDATED"
                })
            }

            // timeout
            Handler().postDelayed({
                // A task that has already finished is left alone, and cancel(false) does not
                // interrupt a request that is in progress.
                if (task.status == AsyncTask.Status.RUNNING) {
                    Log.e(TAG, "Stop service : (TIMEOUT)")
                    task.cancel(false)
                }
            }, TIME_OUT_SEC * 1000)
        }
    }

    /**
     * Local clean-up of orphaned photos and stale contents happens immediately, while network work
     * is only queued and starts at chain.execute at the end.
     */
    private fun startUpload(callback: () -> Unit): NetworkManager.NetworkTask {
        val appData = ApplicationData.sharedInstance()
        val chain = NetworkManager.RequestChain()

        // delete photo
        OwnershipPhotoSet.deletedPhotos.forEach { photo ->
            val deletePayload = NetworkManager.Payload()
            deletePayload.put("id", photo.id)
            deletePayload.put("type", photo.type)

            chain.post(appData.apiOwnershipPhotoDeleteURLWithID(photo.ownershipId, photo.id), deletePayload, true, { result ->
                Log.d(TAG, "OwnershipPhotoDeleteAPI completed : " + result.statusCode)
                
                // A 400 reply with error code 1401 is treated like success, so the photo is still
                // dropped from the deleted list.
                if (result.ok() || (result.statusCode == 400 && result.error.code == 1401 ))  {
                    OwnershipPhotoSet.deletedPhotoCommitted(photo)
                }
            })
        }

        // delete created photo of non existed ownership
        val ownerships = OwnershipDataSet.dataSet().currentOwnerships().map { it.ownership.ownershipId }
        // filter builds a separate list, so removing from createdPhotos inside this forEach does
        // not change the collection being iterated.
        OwnershipPhotoSet.createdPhotos.filter { !ownerships.contains(it.ownershipId) }.forEach{
            it.deleteFile()
            OwnershipPhotoSet.createdPhotos.remove(it)
        }

        // upload photo
        OwnershipPhotoSet.createdPhotos.forEach { photo ->
            val path = photo.path
            val bitmap = OwnershipPhotoSet.loadResizedJpeg(path, 1920)

            // A photo that cannot be loaded is skipped and stays in createdPhotos.
            if (bitmap == null || bitmap.byteCount == 0) {
                Log.e(TAG, "Failed to get resized bitmap from path $path")
                return@forEach
            }

            try {
                // The buffer is sized by the decoded bitmap's byte count, and its input stream
                // becomes the upload body. An allocation failure throws IOException, which is
                // caught below, and this photo is skipped.
                val memFile = MemoryFile(null, bitmap.byteCount)
                val os = memFile.outputStream
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)
                os.close()

                val payload = NetworkManager.Payload()
                payload.put("type", photo.type)
                payload.put("file", NetworkManager.UploadFile(path, memFile.inputStream,"image/jpeg"))

                chain.post(appData.apiOwnershipPhotoUploadURLWithID(photo.ownershipId), payload, false, { result ->
                    Log.d(TAG, "OwnershipPhotoUploadAPI completed : " + result.statusCode)
                    if (result.ok()) {
                        val json = result.resultAsJson
                        if (json != null) {
                            // The server-assigned id is passed to createdPhotoCommitted, and a
                            // missing id gives 0.
                            val id = json.getLongOrZero("id")
                            val newPhoto = OwnershipPhotoSet.createdPhotoCommitted(photo, id)

                            // save resized photo to cache
                            CacheManager.storeImage(newPhoto.uri.toString(), bitmap)

                            Log.d(TAG, "Photo(id=$id) created")
                        }
                    }
                })
            } catch (e: IOException) {
                Log.e(TAG, "Failed to alloc memory file for save resized bitmap from path $path")
                e.printStackTrace()
            }
        }

        // check contents
        val contentsDataSet = ContentsDataSet.dataSet()
        // This starts from every stored key, and each key still in use is removed below, so
        // whatever remains is deleted. For example, with keys (5,7,0) and (3,2,0) and only article
        // 7 of product 5 current, (3,2,0) is removed.
        val keySet = contentsDataSet.keys().toMutableSet()

        // fetch details of articles
        val articleDataSet = CurationDataSet.curationDataSet().currentArticles()
        for (article in articleDataSet) {
            fetchDetails(chain, article.productID, article.articleID, 0)
            keySet.remove(ContentsDataSet.Key(article.productID, article.articleID, 0))
        }

        // fetch details of ownerships
        val ownershipDataSet = OwnershipDataSet.dataSet().currentOwnerships()
        for (ownership in ownershipDataSet) {
            fetchDetails(chain, ownership.ownership.productId, 0, ownership.ownership.ownershipId)
            keySet.remove(ContentsDataSet.Key(ownership.ownership.productId, 0, ownership.ownership.ownershipId))
        }

        // remove contents
        for (key in keySet) {
            Log.d(TAG, "Delete contentsDataSet: (p: ${key.productId}, a: ${key.articleId}, o: ${key.ownershipId})")
            contentsDataSet.remove(key)
        }

        return chain.execute(SERIAL_EXECUTOR, callback)
    }

    private fun fetchDetails(requestChain: NetworkManager.RequestChain, productId: Long, articleId: Long, ownershipId: Long): NetworkManager.RequestChain {
        // A product id of 0 means there is nothing to fetch, and contents that are already cached
        // are not fetched again; in both cases the chain is returned unchanged.
        if (productId == 0L || ContentsDataSet.dataSet().get(productId, articleId, ownershipId) != null) {
            return requestChain
        }

        val payload = NetworkManager.Payload()
        // Zero ids are left out, so an article request sends only article_id and an ownership
        // request sends only ownership_id.
        if (articleId > 0) {
            payload.put("article_id", articleId)
        }
        if (ownershipId > 0) {
            payload.put("ownership_id", ownershipId)
        }

        Log.d(TAG, "DetailsAPI fetch : (p: ${productId}, a: ${articleId}, o: ${ownershipId})")
        requestChain.post(ApplicationData.sharedInstance().apiDetailsURL(productId), payload, true, { result ->
            Log.d(TAG, "DetailsAPI completed : " + result.statusCode)
            if (result.ok()) {
                val detailsJson = result.resultAsJson
                if (detailsJson != null) {
                    // The entry is stored under the same three-part key that the pruning in
                    // startUpload checks, so it counts as in use on the next run.
                    ContentsDataSet.dataSet().add(productId, articleId, ownershipId, detailsJson)
                }
            }
        })
        return requestChain
    }
}
