/*
 * Shows the server's account sign-in, link and update web pages in a WebView with back and forward
 * buttons, and hands off to the auth activity once a page navigates to a URL carrying an auth key.
 * The companion builders pick the start URL and pass the terms-of-use version, merge mode and a
 * clear-cookies flag as extras. onCreate reads those extras and sends the start URL through the
 * same client method as later links. Each navigation therefore passes through
 * shouldOverrideUrlLoading, which chooses between loading the page in the view and starting the
 * auth activity.
 */
package com.evvaren.instructionmanualapp.mytokyogas

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.BasicAuthWebViewClient
import com.evvaren.instructionmanualapp.mytokyogas.MyTokyoGasAuthActivity.MergeStatus
import com.evvaren.instructionmanualapp.util.EventTracker
import java.net.MalformedURLException
import java.net.URL

/**
 * The myTOKYOGAS sign-in, link and update pages of the server. A page that ends at
 * /mytokyogas/<signin|link|update>/<auth key> on the torisetsu host hands the key to MyTokyoGasAuthActivity.
 */
class MyTokyoGasWebContentActivity : EventTracker.GATrackingAppCompatActivity() {

    private lateinit var mBackButton: ImageButton
    private lateinit var mForwardButton: ImageButton
    private lateinit var mWebContentView: WebView
    private var mTermsOfUseVersion: String? = null
    /**
     * Read from the intent in onCreate; the cast throws if the extra is missing, so intents must
     * be built by the companion builders.
     */
    private lateinit var mMergeMode: MergeStatus

    inner class MyWebViewClient : BasicAuthWebViewClient() {

        /**
         * Buttons are updated at page start as well as finish, so history changes show while the
         * page is still loading.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            updateButtons(view)
        }

        override fun onPageFinished(view: WebView, url: String) {
            // The overlay covers the first load and is hidden after any page finishes.
            findViewById<View>(R.id.loadingOverlayView).visibility = View.INVISIBLE
            updateButtons(view)
        }

        override fun shouldOverrideUrlLoading(view: WebView, urlStr: String): Boolean {
            val url = try {
                URL(urlStr)
            } catch (e: MalformedURLException) {
                // Returning false lets the WebView handle a URL that java.net.URL cannot parse.
                return false
            }
            // Pages on other hosts are loaded without NetworkManager.requestProperties, so those
            // headers go only to hosts that isTorisetsuHost accepts.
            if (!NetworkManager.isTorisetsuHost(url.host)) {
                view.loadUrl(urlStr)
                return true
            }
            // "/mytokyogas/signin/KEY" splits into ["", "mytokyogas", "signin", "KEY"].
            val paths = url.path.split("/").dropLastWhile { it.isEmpty() }
            // size > 3 requires a key segment; for example /mytokyogas/link/abc gives paths[2] =
            // "link" and paths[3] = "abc", and any segments after the key are ignored.
            if (paths.size > 3 && paths[1] == "mytokyogas") {
                // An unknown action such as /mytokyogas/other/KEY yields null, and the URL is then
                // loaded as a normal page.
                val intent = when (paths[2]) {
                    "signin" -> MyTokyoGasAuthActivity.newIntentForSignIn(this@MyTokyoGasWebContentActivity,
                        paths[3], mTermsOfUseVersion ?: "", mMergeMode)
                    "link" -> MyTokyoGasAuthActivity.newIntentForLink(this@MyTokyoGasWebContentActivity,
                        paths[3], mTermsOfUseVersion ?: "")
                    "update" -> MyTokyoGasAuthActivity.newIntentForUpdate(this@MyTokyoGasWebContentActivity, paths[3])
                    else -> null
                }
                if (intent != null) {
                    startActivity(intent)
                    // Closing this activity means back from the auth screen does not return to the
                    // web flow.
                    finish()
                    return true
                }
            }
            // Pages on the accepted hosts are loaded with NetworkManager.requestProperties as
            // extra HTTP headers.
            view.loadUrl(urlStr, NetworkManager.requestProperties)
            // Every parsable URL is loaded explicitly by this method rather than by the WebView
            // itself.
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webcontent)

        mTermsOfUseVersion = intent.getStringExtra(EXTRA_TERMS_OF_USE_VERSION)
        mMergeMode = intent.getSerializableExtra(EXTRA_MERGE_MODE) as MergeStatus
        if (intent.getBooleanExtra(EXTRA_CLEAR_COOKIES, false)) {
            // A fresh sign-in page each time; removed so a recreated activity keeps the session.
            CookieManager.getInstance().removeAllCookies(null)
            // flush writes the cookie removal to storage right away instead of at a later time.
            CookieManager.getInstance().flush()
            intent.removeExtra(EXTRA_CLEAR_COOKIES)
        }

        findViewById<TextView>(R.id.titleLabel).text = getString(R.string.mytokyogas_link_settings_title)
        mBackButton = findViewById(R.id.backButton)
        mForwardButton = findViewById(R.id.forwardButton)
        mBackButton.setOnClickListener { mWebContentView.goBack() }
        mForwardButton.setOnClickListener { mWebContentView.goForward() }
        findViewById<View>(R.id.shareButton).visibility = View.GONE
        findViewById<View>(R.id.navBackButton).setOnClickListener { finish() }
        mWebContentView = findViewById(R.id.webContentView)
        mWebContentView.settings.javaScriptEnabled = true

        val client = MyWebViewClient()
        // The client is set before the first load, so the start URL and every later link go
        // through it.
        mWebContentView.webViewClient = client
        // The start page goes through the same routing as the links in it.
        client.shouldOverrideUrlLoading(mWebContentView, intent.getStringExtra(EXTRA_URL)!!)
    }

    private fun updateButtons(view: WebView) {
        mBackButton.isEnabled = view.canGoBack()
        // Disabled buttons are drawn at half opacity.
        mBackButton.alpha = if (mBackButton.isEnabled) 1f else 0.5f
        mForwardButton.isEnabled = view.canGoForward()
        mForwardButton.alpha = if (mForwardButton.isEnabled) 1f else 0.5f
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_CLEAR_COOKIES = "clearCookies"
        private const val EXTRA_TERMS_OF_USE_VERSION = "termsOfUseVersion"
        private const val EXTRA_MERGE_MODE = "mergeMode"

        /**
         * Every builder sets the clear-cookies flag, so each new launch starts without cookies.
         */
        private fun newIntent(context: Context, url: String, termsOfUseVersion: String?, mergeMode: MergeStatus): Intent {
            return Intent(context, MyTokyoGasWebContentActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TERMS_OF_USE_VERSION, termsOfUseVersion)
                .putExtra(EXTRA_MERGE_MODE, mergeMode)
                .putExtra(EXTRA_CLEAR_COOKIES, true)
        }

        fun newIntentForSignIn(context: Context, termsOfUseVersion: String?, mergeMode: MergeStatus): Intent =
            newIntent(context, ApplicationData.sharedInstance().webMyTokyoGasSignInUrl(), termsOfUseVersion, mergeMode)

        fun newIntentForLink(context: Context, termsOfUseVersion: String?): Intent =
            newIntent(context, ApplicationData.sharedInstance().webMyTokyoGasLinkUrl(), termsOfUseVersion, MergeStatus.YES)

        fun newIntentForUpdate(context: Context): Intent =
            newIntent(context, ApplicationData.sharedInstance().webMyTokyoGasUpdateUrl(), null, MergeStatus.YES)
    }
}
