package com.evvaren.instructionmanualapp

import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.evvaren.instructionmanualapp.dataset.SettingData
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.CookieHandler
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * HTTP client of the app's backend (ApplicationData's URLs), over HttpURLConnection.
 *
 * Requests
 * - POST bodies are JSON (application/json), or multipart/form-data when the payload holds an
 *   UploadFile (other fields as text parts). GET payloads go in the query string.
 *   SafeJSONObject/SafeJSONArray values are sent as JSON (as JSON text in parts and queries).
 * - `progress` tells whether the caller shows a progress indicator for the request; NetworkManager
 *   itself shows none.
 * - Requests to the backend's host carry requestProperties: X-Device-Id and X-Access-Key (once
 *   the device has one). Basic auth, when the AUTHENTICATION_* settings are given, comes from the
 *   app's java.net.Authenticator (TorisetsuApplication).
 * - Cookies: setCookieHandler() installs a java.net.CookieManager, so the backend's session cookie
 *   goes with every later request.
 *
 * Error envelope: every answer of the backend that is not 2xx has this body
 *     {"error": {"code": <int>, "message": "<text shown to the user>"}}
 * and Response.error carries that code and message. A non-2xx answer without the envelope gives
 * code = HTTP status and the default error text; a server that can't be reached gives code 0,
 * ApplicationData.networkNotConnectedErrorMessage() and isOffline = true.
 *
 * Device log-in (logInWithCompletionHandler): POST apiLogInURL() with
 *     {"device_id", "access_key", "terms_of_use_version", "os_version", "app_version", "gcm_token"}
 * answered by {"user": {... "access_key": ..}, "profile_choices": {..}, "version_status": "ok"|"old"|..}.
 */
object NetworkManager {
    class Payload : LinkedHashMap<String, Any?>() {
        fun add(key: String, value: Any?) = put(key, value)
    }
    class Headers : LinkedHashMap<String, String>()
    class UploadFile(val fileName: String, val stream: InputStream, val contentType: String)

    class Error(val code: Int, val message: String, val isOffline: Boolean = false) {
        override fun toString() = "Error($code, $message)"
    }

    class Response(val statusCode: Int, contentType: String?, val contentLength: Int,
                   private var body: ByteArray?, private val stream: InputStream?, offline: Boolean = false) {
        val contentType: String = contentType ?: ""

        private val parsedError: Error? = when {
            offline -> Error(0, ApplicationData.sharedInstance().networkNotConnectedErrorMessage(), true)
            statusCode !in 200..299 -> envelope() ?: Error(statusCode, defaultErrorMessage())
            else -> null
        }

        fun ok() = parsedError == null

        /** The error of a failed request; an ok response gives code 0 and an empty message. */
        @get:JvmName("errorValue")
        val error: Error get() = parsedError ?: Error(0, "")
        fun getError() = error

        val resultAsStream: InputStream get() = body?.let { ByteArrayInputStream(it) } ?: stream ?: ByteArrayInputStream(ByteArray(0))

        val resultAsString: String get() = String(bytes(), Charsets.UTF_8)

        /** The body as a JSON object, or null when it is not one. */
        @get:JvmName("resultAsJsonValue")
        val resultAsJson: SafeJSONObject? get() = try {
            SafeJSONObject(resultAsString)
        } catch (e: Exception) {
            null
        }
        fun getResultAsJson() = resultAsJson

        val json: SafeJSONObject get() = resultAsJson ?: SafeJSONObject(JSONObject())

        private fun bytes(): ByteArray = body ?: (stream?.use { it.readBytes() } ?: ByteArray(0)).also { body = it }

        private fun envelope(): Error? = resultAsJson?.getJSONObject("error")?.let {
            Error(it.getIntOrZero("code"), it.getStringOrNull("message") ?: defaultErrorMessage())
        }

        private fun defaultErrorMessage() =
            TorisetsuApplication.getInstance().getString(R.string.api_communicator_default_error_message)
    }

    /** Requests run one after another by execute(); each callback runs on the worker thread. */
    class RequestChain {
        private val requests = mutableListOf<() -> Unit>()

        fun post(url: String, payload: Payload?, progress: Boolean, callback: (Response) -> Unit): RequestChain {
            requests.add { callback(request("POST", url, payload)) }
            return this
        }

        /** `done` runs on the main thread after the last request, or once the task is cancelled. */
        fun execute(executor: Executor, done: () -> Unit): NetworkTask =
            NetworkTask(requests.toList(), done).also { it.executeOnExecutor(executor) }
    }

    @Suppress("DEPRECATION")
    class NetworkTask(private val requests: List<() -> Unit>, private val done: () -> Unit) : AsyncTask<Void, Void, Unit>() {
        override fun doInBackground(vararg params: Void?) {
            for (request in requests) {
                if (isCancelled) return
                request()
            }
        }

        override fun onPostExecute(result: Unit?) = done()
        override fun onCancelled() = done()
    }

    private val executor = Executors.newCachedThreadPool()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    @Volatile private var sessionStarted = false

    /** Headers for the backend's host (also given to WebViews that load its pages). */
    @get:JvmName("requestPropertiesValue")
    val requestProperties: Map<String, String> get() {
        val settings = SettingData.sharedInstance()
        val headers = mutableMapOf("X-Device-Id" to (settings.deviceId ?: ""))
        if (settings.accessKey.isNotEmpty()) headers["X-Access-Key"] = settings.accessKey
        return headers
    }
    fun getRequestProperties() = requestProperties

    fun isTorisetsuHost(host: String?): Boolean = host != null && host == Uri.parse(ApplicationData.serverRootURL()).host

    fun setCookieHandler() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(java.net.CookieManager(null, CookiePolicy.ACCEPT_ALL))
        }
    }

    /** True once this process has logged the device in (the session cookie is set). */
    fun loggedIn(): Boolean = sessionStarted

    /** Logs the device in; on success stores the user (access key, profile choices) and the version status. */
    fun logInWithCompletionHandler(termsOfUseVersion: String, completionHandler: (Response) -> Unit) {
        val context = TorisetsuApplication.getInstance()
        val settings = SettingData.sharedInstance()
        val payload = Payload().apply {
            put("device_id", settings.deviceId ?: "")
            put("access_key", settings.accessKey)
            put("terms_of_use_version", termsOfUseVersion)
            put("os_version", Build.VERSION.RELEASE ?: "")
            put("app_version", try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
            } catch (e: Exception) {
                ""
            })
            put("gcm_token", settings.gcmToken ?: "")
        }
        postRequestWithURL(ApplicationData.sharedInstance().apiLogInURL(), payload) { response ->
            response.resultAsJson?.takeIf { response.ok() }?.let {
                settings.setUserProfile(it, aDetailFlag = true, forceUpdate = true)
                ApplicationData.sharedInstance().versionStatus = it.getStringOrNull("version_status")
                sessionStarted = true
            }
            completionHandler(response)
        }
    }

    /** POST in the background; the handler runs on the main thread. */
    fun postRequestWithURL(url: String, parameters: Payload?, progress: Boolean = true, useCaches: Boolean = false,
                           completionHandler: (Response) -> Unit) {
        executor.execute {
            val response = request("POST", url, parameters, useCaches)
            mainHandler.post { completionHandler(response) }
        }
    }

    /** GET in the background; the handler runs on the main thread. */
    fun getRequestWithURL(url: String, payload: Payload?, completionHandler: (Response) -> Unit) {
        executor.execute {
            val response = request("GET", url, payload)
            mainHandler.post { completionHandler(response) }
        }
    }

    /** The home API call; it runs on `executor` and so does the handler. */
    fun postRequestForHomeApi(payload: Payload, progress: Boolean, executor: Executor, completionHandler: (Response) -> Unit) {
        executor.execute { completionHandler(request("POST", ApplicationData.sharedInstance().apiHomeURL(), payload)) }
    }

    /**
     * A blocking GET of any URL. An ok response keeps the connection's stream open for reading
     * (resultAsStream); timeouts of 0 wait without limit.
     */
    fun get(url: String, params: Payload? = null, headers: Headers? = null, followRedirects: Boolean = true,
            useCaches: Boolean = true, connectTimeout: Int = 15_000, readTimeout: Int = 30_000, userAgent: String? = null): Response {
        val connection = open(url + query(url, params), headers, useCaches, connectTimeout, readTimeout)
        connection.instanceFollowRedirects = followRedirects
        userAgent?.let { connection.setRequestProperty("User-Agent", it) }
        return try {
            val status = connection.responseCode
            if (status in 200..299) {
                Response(status, connection.contentType, connection.contentLength, null, connection.inputStream)
            } else {
                Response(status, connection.contentType, connection.contentLength, readAll(connection), null)
            }
        } catch (e: IOException) {
            Response(0, null, 0, null, null, offline = true)
        }
    }

    internal fun request(method: String, url: String, payload: Payload?, useCaches: Boolean = false): Response {
        return try {
            val connection = open(if (method == "GET") url + query(url, payload) else url, null, useCaches, 15_000, 60_000)
            connection.requestMethod = method
            if (method == "POST") {
                val boundary = "----torisetsu" + UUID.randomUUID()
                val (type, body) = if (payload?.values?.any { it is UploadFile } == true) {
                    "multipart/form-data; boundary=$boundary" to multipart(payload, boundary)
                } else {
                    "application/json; charset=utf-8" to toJson(payload).toString().toByteArray()
                }
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", type)
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            Response(status, connection.contentType, connection.contentLength, readAll(connection), null)
        } catch (e: IOException) {
            Response(0, null, 0, null, null, offline = true)
        }
    }

    private fun open(url: String, headers: Headers?, useCaches: Boolean, connectTimeout: Int, readTimeout: Int): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.useCaches = useCaches
        connection.connectTimeout = connectTimeout
        connection.readTimeout = readTimeout
        if (isTorisetsuHost(connection.url.host)) {
            requestProperties.forEach { (k, v) -> connection.setRequestProperty(k, v) }
        }
        headers?.forEach { (k, v) -> connection.setRequestProperty(k, v) }
        return connection
    }

    private fun readAll(connection: HttpURLConnection): ByteArray =
        (connection.errorStream ?: try { connection.inputStream } catch (e: IOException) { null })?.use { it.readBytes() } ?: ByteArray(0)

    private fun jsonValue(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is SafeJSONObject -> value.jsonObject
        is SafeJSONArray -> value.jsonArray
        else -> JSONObject.wrap(value)
    }

    private fun toJson(payload: Payload?) = JSONObject().apply { payload?.forEach { (k, v) -> put(k, jsonValue(v)) } }

    private fun text(value: Any?): String = when (value) {
        null -> ""
        is SafeJSONObject -> value.jsonObject.toString()
        is SafeJSONArray -> value.jsonArray.toString()
        else -> value.toString()
    }

    private fun form(payload: Payload?): String = payload?.entries?.joinToString("&") { (k, v) ->
        URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(text(v), "UTF-8")
    } ?: ""

    private fun query(url: String, payload: Payload?): String =
        if (payload.isNullOrEmpty()) "" else (if (url.contains("?")) "&" else "?") + form(payload)

    private fun multipart(payload: Payload, boundary: String): ByteArray {
        val out = ByteArrayOutputStream()
        payload.forEach { (key, value) ->
            out.write("--$boundary\r\n".toByteArray())
            if (value is UploadFile) {
                val name = value.fileName.substringAfterLast('/')
                out.write("Content-Disposition: form-data; name=\"$key\"; filename=\"$name\"\r\nContent-Type: ${value.contentType}\r\n\r\n".toByteArray())
                value.stream.use { it.copyTo(out) }
            } else {
                out.write("Content-Disposition: form-data; name=\"$key\"\r\n\r\n${text(value)}".toByteArray())
            }
            out.write("\r\n".toByteArray())
        }
        out.write("--$boundary--\r\n".toByteArray())
        return out.toByteArray()
    }
}
