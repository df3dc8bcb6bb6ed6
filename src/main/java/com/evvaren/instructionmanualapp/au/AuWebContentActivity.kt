/*
 * Shows a web page in a WebView with a title, back and forward buttons and a loading overlay, and
 * sends some links to other apps or to AuAuthActivity. onCreate reads the title, URL, two
 * terms-of-use versions and a merge mode from the launching Intent, can clear cookies, sets up the
 * WebView, then loads the first URL by calling MyWebViewClient.shouldOverrideUrlLoading itself.
 * That client opens three custom schemes as ACTION_VIEW intents, turns Torisetsu-host paths
 * /au/signin/<key> and /au/link/<key> into AuAuthActivity launches that close this screen, and
 * loads other URLs in place. Its page callbacks and mWasPageShown keep the buttons and overlay in
 * step with the WebView history.
 */
package com.evvaren.instructionmanualapp.au

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.evvaren.instructionmanualapp.ApiCommunicationService
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.common.BasicAuthWebViewClient
import com.evvaren.instructionmanualapp.util.EventTracker
import java.net.MalformedURLException
import java.net.URL

class AuWebContentActivity : EventTracker.GATrackingAppCompatActivity() {

    private lateinit var mLoadingOverlayView: RelativeLayout
    private lateinit var mBackButton: ImageButton
    private lateinit var mForwardButton: ImageButton
    private lateinit var mWebViewClient: MyWebViewClient
    /**
     * The two versions and the merge mode are not used on this screen; they are only passed on to
     * AuAuthActivity when a sign-in or link path is met.
     */
    private lateinit var mTorisetsuTermsOfUseVersion: String
    private lateinit var mAuTermsOfUseVersion: String
    private lateinit var mMergeMode: AuAuthActivity.MergeStatus
    private lateinit var mUrl: String
    private lateinit var mTitle: String
    private lateinit var mWebContentView: WebView

    /**
     * Inner class so its callbacks can reach the activity's buttons, overlay and mWasPageShown.
     */
    inner class MyWebViewClient : BasicAuthWebViewClient() {

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            mBackButton.isEnabled = view.canGoBack()
            // A disabled button is drawn half transparent: with no history behind the page,
            // canGoBack() is false and alpha becomes 0.5.
            mBackButton.alpha = if (mBackButton.isEnabled) 1f else 0.5f
            mForwardButton.isEnabled = view.canGoForward()
            mForwardButton.alpha = if (mForwardButton.isEnabled) 1f else 0.5f
            // The overlay shows only while the first page loads; once mWasPageShown is true, later
            // navigations keep it hidden.
            mLoadingOverlayView.visibility = if (mWasPageShown) View.INVISIBLE else View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String) {
            mLoadingOverlayView.visibility = View.INVISIBLE
            mBackButton.isEnabled = view.canGoBack()
            mBackButton.alpha = if (mBackButton.isEnabled) 1f else 0.5f
            mForwardButton.isEnabled = view.canGoForward()
            mForwardButton.alpha = if (mForwardButton.isEnabled) 1f else 0.5f
            // Set after the first finish, so every later onPageStarted keeps the overlay hidden.
            mWasPageShown = true
        }

        /**
         * Returns true in each case except an unparsable URL, where false lets the WebView load it
         * itself. onCreate also calls this with the first URL and ignores the result.
         */
        override fun shouldOverrideUrlLoading(view: WebView, urlStr: String): Boolean {
            // These schemes go to another app; if no app can take the intent, startService is
            // skipped and an error dialog is shown.
            if (urlStr.startsWith("control-auoneidsetting://")
                    || urlStr.startsWith("ast-servicestart://")
                    || urlStr.startsWith("auonemkt://")) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlStr))
                try {
                    view.context.startActivity(intent)
                    view.context.startService(ApiCommunicationService.newIntent(this@AuWebContentActivity))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    val dialog = AlertDialogFragment()
                    dialog.showMessageWithCloseButton(this@AuWebContentActivity, getResources().getString(
                            R.string.open_web_browser_failed_message))
                }
                return true
            }
            val url: URL
            try {
                url = URL(urlStr)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                return false
            }

            if (NetworkManager.isTorisetsuHost(url.host)) {
                val path = url.path
                // Trailing empty segments are dropped, as with Java's String.split
                val paths = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Segments after the fourth are ignored, so "/au/link/abc/def" uses the key "abc".
                if (paths.size > 3 && "au" == paths[1]) {
                    if ("signin" == paths[2]) {
                        moveToAuSignIn(paths[3])
                        return true
                    } else if ("link" == paths[2]) {
                        moveToAuLink(paths[3])
                        return true
                    }
                }
                // Only Torisetsu-host pages are loaded with NetworkManager.requestProperties as
                // extra request headers.
                view.loadUrl(urlStr, NetworkManager.requestProperties)
            } else {
                view.loadUrl(urlStr)
            }
            return true
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webcontent)

        val intent = intent
        // The !! throws if the extra is missing; newIntent always sets this and the other string
        // extras.
        mTitle = intent.getStringExtra(EXTRA_TITLE)!!
        mUrl = intent.getStringExtra(EXTRA_URL)!!

        if (intent.getBooleanExtra(EXTRA_CLEAR_COOKIES, false)) {
            clearAllCookies()
            // Removed after use so later reads of this Intent no longer ask for a cookie clear.
            intent.removeExtra(EXTRA_CLEAR_COOKIES)
        }
        this.mAuTermsOfUseVersion = intent.getStringExtra(EXTRA_AU_TERMS_OF_USE_VERSION)!!
        this.mTorisetsuTermsOfUseVersion = intent.getStringExtra(EXTRA_TORISETSU_TERMS_OF_USE_VERSION)!!
        // The cast fails if the extra is missing or is not a MergeStatus.
        this.mMergeMode = intent.getSerializableExtra(EXTRA_MERGE_MODE) as AuAuthActivity.MergeStatus

        val titleLabel = findViewById<View>(R.id.titleLabel) as TextView
        titleLabel.text = mTitle

        mBackButton = findViewById<View>(R.id.backButton) as ImageButton
        mForwardButton = findViewById<View>(R.id.forwardButton) as ImageButton
        // Defaults to showing the buttons, but newIntent always passes false, so screens opened
        // through it hide them.
        if (!intent.getBooleanExtra(
                        EXTRA_SUPPORTS_PAGE_NAVIGATION, true)) {
            mBackButton.visibility = View.GONE
            mForwardButton.visibility = View.GONE
        }
        mLoadingOverlayView = findViewById<View>(R.id.loadingOverlayView) as RelativeLayout
        // The same view as mLoadingOverlayView; it stays hidden until the first onPageStarted
        // shows it.
        findViewById<View>(R.id.loadingOverlayView).visibility = View.GONE
        findViewById<View>(R.id.shareButton).visibility = View.GONE
        mWebContentView = findViewById<View>(R.id.webContentView) as WebView

        findViewById<View>(R.id.navBackButton).setOnClickListener { onBackPressed() }

        val settings = mWebContentView.settings
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(false)
        settings.javaScriptEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.saveFormData = true
        // This later call is the one in effect, so zoom is supported, with built-in controls from
        // the next setting.
        settings.setSupportZoom(true)
        // Needed for onCreateWindow below to be called when a page asks for a new window.
        settings.setSupportMultipleWindows(true)
        settings.builtInZoomControls = true
        mWebViewClient = MyWebViewClient()

        mWebContentView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView, isDialog: Boolean,
                                        isUserGesture: Boolean, resultMsg: Message): Boolean {
                // Asks the WebView to fill resultMsg with the focused link, whose address is read
                // from the "url" key.
                view.requestFocusNodeHref(resultMsg)
                val url = resultMsg.data.getString("url")
                if (url != null) {
                    openExtBrowser(url)
                    return true
                }
                // With no link address the default handling is used, which opens no new window.
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
            }
        }


        mWebContentView.webViewClient = mWebViewClient
        // Going through the client rather than loadUrl means the first URL gets the same routing,
        // so a sign-in path as the start URL opens AuAuthActivity at once.
        mWebViewClient.shouldOverrideUrlLoading(mWebContentView, mUrl)
    }

    /**
     * Same handling as the custom schemes: on success ApiCommunicationService is started, and with
     * no app for the URI a dialog is shown.
     */
    private fun openExtBrowser(urlStr: String) {
        val uri = Uri.parse(urlStr)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(intent)
            startService(ApiCommunicationService
                    .newIntent(this@AuWebContentActivity))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            val dialog = AlertDialogFragment()
            dialog.showMessageWithCloseButton(this, getResources().getString(
                    R.string.open_web_browser_failed_message))
        }

    }

    private fun clearAllCookies() {
        // From API 21 cookies are removed and flushed directly; the null callback means completion
        // is not waited for. Earlier releases go through CookieSyncManager.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            val cookieSyncMngr = CookieSyncManager.createInstance(applicationContext)
            cookieSyncMngr.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncMngr.stopSync()
            cookieSyncMngr.sync()
        }
    }

    // ===============================================================================================
    // Intent
    // ===============================================================================================
    private fun moveToAuSignIn(authInfoKey: String) {
        // finish() after starting removes this screen, so going back from AuAuthActivity does not
        // return here.
        val intent = AuAuthActivity.newIntentForSignIn(this, authInfoKey,
                this.mAuTermsOfUseVersion, this.mTorisetsuTermsOfUseVersion, mMergeMode)
        startActivity(intent)
        finish()
    }

    private fun moveToAuLink(authInfoKey: String) {
        // The link variant passes no merge mode.
        val intent = AuAuthActivity.newIntentForLink(this, authInfoKey,
                this.mAuTermsOfUseVersion, this.mTorisetsuTermsOfUseVersion)
        startActivity(intent)
        finish()
    }

    // ===============================================================================================
    // Interaction
    // ===============================================================================================
    fun onBackPage(sender: View) {
        // The buttons' enabled state is set by the client callbacks from canGoBack and
        // canGoForward.
        mWebContentView.goBack()
    }

    fun onForwardPage(sender: View) {
        mWebContentView.goForward()
    }

    fun onReturnClicked(v: View?) {
        finish()
    }

    override fun onBackPressed() {
        // The back key closes the screen instead of stepping back through WebView history.
        onReturnClicked(null)
    }

    /**
     * False until the first page finishes loading; controls the overlay in onPageStarted.
     */
    private var mWasPageShown = false

    companion object {

        private val EXTRA_TITLE = "title"
        private val EXTRA_URL = "url"
        private val EXTRA_CLEAR_COOKIES = "clearCookies"
        private val EXTRA_AU_TERMS_OF_USE_VERSION = "auTermsOfUseVersion"
        private val EXTRA_TORISETSU_TERMS_OF_USE_VERSION = "torisetsuTermsOfUseVersion"
        private val EXTRA_MERGE_MODE = "mergeMode"
        private val EXTRA_SUPPORTS_PAGE_NAVIGATION = "supportsPageNavigation"

        // ===============================================================================================
        // Intent
        // ===============================================================================================

        fun newIntent(context: Context, title: String, url: String, auTermsOfUseVersion: String,
                      torisetsuTermsOfUseVersion: String, mergeMode: AuAuthActivity.MergeStatus): Intent {
            // Always asks for cookies to be cleared and for the back and forward buttons to be
            // hidden.
            val intent = Intent(context, AuWebContentActivity::class.java)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_URL, url)
            intent.putExtra(EXTRA_MERGE_MODE, mergeMode)
            intent.putExtra(EXTRA_AU_TERMS_OF_USE_VERSION, auTermsOfUseVersion)
            intent.putExtra(EXTRA_TORISETSU_TERMS_OF_USE_VERSION, torisetsuTermsOfUseVersion)
            intent.putExtra(EXTRA_CLEAR_COOKIES, true)
            intent.putExtra(EXTRA_SUPPORTS_PAGE_NAVIGATION, false)
            return intent
        }


    }
}
