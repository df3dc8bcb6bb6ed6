/*
 * Downloads a URL to a local file on a background thread through the platform AsyncTask.
 * getRequestWithURL packs its arguments into a Param and starts the task, and doInBackground
 * routes GET requests to doGetRequest. doGetRequest sends any stored WebView cookie, checks the
 * status and content type, and streams the body to disk. Progress is posted to the callback
 * through a Handler, and onPostExecute passes the final Error, or null on success, to the same
 * callback.
 */
package com.evvaren.instructionmanualapp.productcontent

import android.os.AsyncTask
import android.os.Handler
import android.webkit.CookieManager
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.util.Log
import java.io.FileOutputStream
import java.io.IOException

class FileDownload : AsyncTask<FileDownload.Param, Int, FileDownload.Result>() {
    companion object {
        private const val TAG = "FileDownload"

        private const val METHOD_GET = 1

        const val ERROR_CODE_CONTENT_TYPE_IS_NOT_ACCEPTABLE = 100301
    }
    /**
     * Created with the no-argument Handler constructor, so it binds to the looper of the thread
     * that builds this task, and progress callbacks run there.
     */
    private val _handler = Handler()

    inner class Param {
        var callback: OnCompleteCallback? = null
        var method = 0
        var url: String? = null
        var filePath: String? = null
        var isAcceptableContentType: (String)->Boolean = { true }
    }
    inner class Result {
        var error: Error? = null
        var callback: OnCompleteCallback? = null
    }
    /**
     * isDeadLink is set only when a failed request ended with HTTP status 404.
     */
    inner class Error(var code: Int, var message: String, val isDeadLink: Boolean = false)

    override fun doInBackground(vararg aParams: Param): Result {
        val param = aParams[0]
        val result = if(param.method == METHOD_GET) {
            doGetRequest(param)
        } else {
            Log.e(TAG, "doInBackground not found method ${param.method}")
            Result()
        }
        result.callback = param.callback
        return result
    }

    override fun onPostExecute(result: Result) {
        result.callback!!.onComplete(result.error)
    }

    private fun onProgress(aParam: Param, aProgress: Int, aMaxProgress: Int) {
        _handler.post {
            aParam.callback!!.onProgress(aProgress, aMaxProgress)
        }
    }

    private fun doGetRequest(aApiRequestParam: Param): Result {
        val result = Result()
        val headers = NetworkManager.Headers()
        // Cookies that the WebView cookie store holds for this URL are forwarded, so the download
        // shares that session.
        val cookie = CookieManager.getInstance().getCookie(aApiRequestParam.url)
        if(cookie != null) {
            headers.put("Cookie", cookie)
        }
        try {
            val networkManagerReadResult = NetworkManager.get(aApiRequestParam.url!!, null, headers, true, true, 0, 0, "Mozilla/5.0 (Linux; Android 14; Pixel 7 Build/AP1A.240405.002.B1; wv)")
            if(!networkManagerReadResult.ok()) {
                val error = networkManagerReadResult.error
                result.error = Error(error.code, error.message, networkManagerReadResult.statusCode == 404)
            } else {
                // If the content type is rejected, the error carries the message "redirected" and
                // the file at filePath is never opened.
                if(!aApiRequestParam.isAcceptableContentType(networkManagerReadResult.contentType)) {
                    result.error = Error(ERROR_CODE_CONTENT_TYPE_IS_NOT_ACCEPTABLE, "redirected")
                } else {
                    val os = FileOutputStream(aApiRequestParam.filePath!!)
                    val inputStream = networkManagerReadResult.resultAsStream
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    var totalRead = 0
                    // The response's content length becomes the upper bound passed with every
                    // onProgress call.
                    val maxProgress = networkManagerReadResult.contentLength
                    Log.d(TAG, "response: statusCode ${networkManagerReadResult.statusCode}")
                    // Reads up to 8192 bytes per pass and stops once read returns zero or -1 at
                    // end of stream; for example, a 20000-byte body takes three passes and reports
                    // 8192, 16384 and then 20000.
                    while (inputStream.read(buffer).also { bytesRead = it } > 0) {
                        os.write(buffer, 0, bytesRead)
                        totalRead += bytesRead
                        Log.d(TAG, "downloading ${totalRead}/${maxProgress}")
                        onProgress(aApiRequestParam, totalRead, maxProgress)
                    }
                    inputStream.close()
                    os.close()
                    result.error = null
                }
            }
        } catch (e: IOException) {
            // Any IOException, including one from writing the file, is reported with code 0 and
            // the app's not-connected message.
            result.error = Error(0, ApplicationData.sharedInstance().networkNotConnectedErrorMessage())
        } catch (e: Exception) {
            Log.e(TAG, "_postRequestWithURL $e")
            result.error = Error(0, "Unknown Error")
        }
        return result
    }

    interface OnCompleteCallback {
        fun onComplete(aError: Error?)
        fun onProgress(aProgress: Int, aMaxProgress: Int)
    }

    fun getRequestWithURL(aUrl: String, aFilePath: String, isAcceptableContentType: (String)->Boolean, aCallback: OnCompleteCallback) {
        val param = Param()
        param.method = METHOD_GET
        param.url = aUrl
        param.filePath = aFilePath
        param.isAcceptableContentType = isAcceptableContentType
        param.callback = aCallback
        execute(param)
    }
}
