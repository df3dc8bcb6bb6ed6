package com.evvaren.instructionmanualapp.jobs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.TestServer
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.stub.BackendServer
import org.json.JSONObject
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The backend stand-in on the app's server port, the device signed in to it, and what a user's browser and fingers do. */
class JobsBackend {
    // other test runs on this machine may hold the port for a while
    val server: BackendServer = (1..120).firstNotNullOfOrNull {
        try { BackendServer.start(URL(ApplicationData.serverRootURL()).port, null) } catch (e: java.net.BindException) { Thread.sleep(1000); null }
    } ?: error("port busy")

    init {
        val version = JSONObject(http("GET", "api/terms_of_use/app").second).getString("version")
        NetworkManager.setCookieHandler() // as the app's start does
        var done = false
        NetworkManager.logInWithCompletionHandler(version) { check(it.ok()) { it.error }; done = true }
        TestServer.waitUntil { done }
    }

    /** A browser request: gives the redirect's Location (or the status) and the body. */
    fun http(method: String, path: String, form: Map<String, String> = emptyMap()): Pair<String, String> {
        val c = URL(if (path.contains("://")) path else ApplicationData.serverRootURL() + path).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        c.requestMethod = method
        if (method == "POST") {
            c.doOutput = true
            c.outputStream.use { o -> o.write(form.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray()) }
        }
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream).use { it.readBytes().toString(Charsets.UTF_8) }
        return (c.getHeaderField("Location") ?: c.responseCode.toString()) to body
    }

    /** The last link mailed to `email` (the stand-in lists its mails at /web/mails). */
    fun mailedLink(email: String): String =
        Regex("${Regex.escape(email)} [a-z_]+: <a href=\"([^\"]+)\"").findAll(http("GET", "web/mails").second).last().groupValues[1]

    /** Signs up by mail on the stand-in; the mailed link sets the password. */
    fun signUpByMail(email: String) {
        http("POST", "api/accounts/sign_up", mapOf("email" to email))
        val link = mailedLink(email)
        http("POST", link, mapOf("token" to link.substringAfter("token="), "password" to "password1"))
    }

    /** Ticks the terms' box on a terms screen and taps `button`; the login page then opens in the web screen. */
    fun agreeAndLogIn(terms: Activity, button: Int, login: String): Activity {
        tickTerms(terms)
        terms.findViewById<View>(button).performClick()
        val web = open<Activity>(next(terms))
        val page = web.findViewById<android.webkit.WebView>(R.id.webContentView)
        val url = shadowOf(page).lastLoadedUrl
        // what the user's login on the stand-in's page posts, and the page it ends at
        val end = http("POST", url, mapOf("login_id" to login, "password" to "pw")).first
        check(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, end))
        return open(next(web))
    }

    fun stop() = server.stop()
}

/** The screen that `from` started last. */
fun next(from: Activity): Intent = shadowOf(from).nextStartedActivity ?: shadowOf(from.application).nextStartedActivity

/** Waits until every terms text on a terms screen has loaded, then ticks its box. */
fun tickTerms(terms: Activity) {
    TestServer.waitUntil {
        listOf(R.id.bodyTextView, R.id.torisetsuBodyTextView, R.id.bodyHtmlView).all { terms.findViewById<TextView>(it)?.text?.isNotEmpty() ?: true }
    }
    (terms.findViewById<View>(R.id.acceptCheckImageView).parent as View).performClick()
}

/** Registers the product as owned through the app's own call; gives the ownership id. */
fun register(productId: Long, status: Ownership.Status = Ownership.OWNERSHIP_STATUS_OWNED): Long {
    var id = 0L
    APICommunicator.createOwnership(productId, status) { e, o -> check(e == null) { e!! }; id = o!!.ownershipId }
    TestServer.waitUntil { id > 0 }
    return id
}

/** The ownerships as the backend now holds them. */
fun serverOwnerships(): List<JSONObject> {
    var json: JSONObject? = null
    NetworkManager.getRequestWithURL(ApplicationData.sharedInstance().apiOwnershipsURL(), NetworkManager.Payload()) { json = JSONObject(it.resultAsString) }
    TestServer.waitUntil { json != null }
    val list = json!!.getJSONArray("ownerships")
    return (0 until list.length()).map { list.getJSONObject(it) }
}

/** The home API call that carries the local edits to the backend. */
fun sync() {
    var done = false
    APICommunicator.invokeHomeApi({ done = true }, { error(it) })
    TestServer.waitUntil { done }
}

/** Starts the activity that `intent` names, as the system would. */
fun <T : Activity> open(intent: Intent): T {
    @Suppress("UNCHECKED_CAST")
    val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    idle()
    return activity
}

fun View.find(text: String): View? {
    if (this is TextView && this.text.toString() == text) return this
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(text)?.let { return it }
    return null
}

/** Taps the row or button that shows `text`. */
fun Activity.tap(text: String) {
    var v: View? = window.decorView.find(text) ?: error("no \"$text\" on ${javaClass.simpleName}")
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    (v ?: error("\"$text\" takes no tap")).performClick()
    idle()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The dialog on top: its caption, and a tap on its OK (or given) button. */
fun topDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
fun dialogText(): String = topDialog()?.findViewById<TextView>(R.id.captionTextView)?.text.toString()
/** Waits for a dialog with an OK button (a message after a request; the progress dialog has none). */
fun awaitOkDialog() = TestServer.waitUntil { topDialog()?.findViewById<View>(R.id.okButton)?.visibility == View.VISIBLE }
fun awaitAndPressOk() {
    awaitOkDialog()
    pressDialog()
}
fun pressDialog(button: Int = R.id.okButton) {
    idle()
    topDialog()!!.findViewById<View>(button).performClick()
    idle()
}
