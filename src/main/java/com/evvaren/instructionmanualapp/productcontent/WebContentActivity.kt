/*
 * Shows a web page inside a WebView, with a toolbar that holds a close button, a share button,
 * back and forward buttons and a title label. The companion builders put the URL, an optional
 * title, the serialized content JSON, a product id and feature flags into the intent, and onCreate
 * reads them back to show or hide sharing, page navigation and zoom. Every navigation, the first
 * load included, goes through hookUrl: UrlHandler may take the URL first, then openUrl loads
 * Torisetsu-host pages with NetworkManager request properties, sends tel links to the dialer and
 * otherwise lets the WebView load the page itself. firstPageLoaded and loadingAnimator are shared
 * by all page loads and decide whether the loading overlay is shown. Pages on a Torisetsu host can
 * store an access key through the "webkit" JavaScript bridge.
 */
package com.evvaren.instructionmanualapp.productcontent

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewPropertyAnimator
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView

import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApiCommunicationService
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.UrlHandler
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.common.BasicAuthWebViewClient
import com.evvaren.instructionmanualapp.common.FileChooserContract
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.model.ProductContent
import com.evvaren.instructionmanualapp.util.EventTracker
import com.evvaren.instructionmanualapp.util.EventTracker.Event

class WebContentActivity : EventTracker.GATrackingAppCompatActivity() {
    companion object {
        private const val TAG = "WebContentAct"

        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_CONTENT = "content"
        private const val EXTRA_PRODUCT_ID = "productId"
        private const val EXTRA_SUPPORTS_SHARING_URL = "supportsSharingUrl"
        private const val EXTRA_SUPPORTS_PAGE_NAVIGATION = "supportsPageNavigation"
        private const val EXTRA_SUPPORTS_ZOOM_CONTROL = "supportsZoomControl"

        fun newIntent(context: Context, url: Uri, title: String? = null): Intent {
            return Intent(context, WebContentActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                // Sharing stays on unless the URL starts with the official "services" web content
                // URL, so pages under that prefix hide the share button.
                putExtra(EXTRA_SUPPORTS_SHARING_URL, url.toString().startsWith(ApplicationData.sharedInstance().officialWebContentURL("services")).not())
                // A null or empty title adds no extra, so onCreate reads "" and later uses the
                // page's own title instead.
                if (!title.isNullOrEmpty()) {
                    putExtra(EXTRA_TITLE, title)
                }
            }
        }

        fun newIntentForContent(context: Context, content: ProductContent, productId: Long): Intent {
            // A missing content URL becomes an empty Uri rather than failing here. The content
            // JSON is stored as a string so that the PDF hand-off, the browser event and the share
            // event can rebuild it later.
            val url = Uri.parse(content.URL ?: "")
            val title = content.name ?: ""
            return newIntent(context, url, title).apply {
                putExtra(EXTRA_CONTENT, SafeJSONObject.Builder(content.json).toString())
                putExtra(EXTRA_PRODUCT_ID, productId)
            }
        }

        /**
         * These puts replace the values newIntent already set for the same keys, so all three
         * features end up off.
         */
        fun newIntentForWebInterface(context: Context, url: Uri): Intent {
            return newIntent(context, url).apply {
                putExtra(EXTRA_SUPPORTS_SHARING_URL, false)
                putExtra(EXTRA_SUPPORTS_PAGE_NAVIGATION, false)
                putExtra(EXTRA_SUPPORTS_ZOOM_CONTROL, false)
            }
        }
    }

    /**
     * Set by the first onPageFinished and never reset, so the loading overlay only fades in for
     * loads that start before any page has finished.
     */
    private var firstPageLoaded: Boolean = false
    /**
     * The fade currently running, kept so the next call can cancel it before starting a new one.
     */
    private var loadingAnimator: ViewPropertyAnimator? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webcontent)
        // Without a url extra the activity fails at creation.
        val url: Uri = intent.getParcelableExtra(EXTRA_URL) ?: throw IllegalArgumentException("extra 'url' must not be null")
        val title: String = intent.getStringExtra(EXTRA_TITLE) ?: ""
        // Each flag defaults to true, so an intent without these extras turns every feature on.
        val supportsSharingUrl = intent.getBooleanExtra(EXTRA_SUPPORTS_SHARING_URL, true)
        val supportsPageNavigation = intent.getBooleanExtra(EXTRA_SUPPORTS_PAGE_NAVIGATION, true)
        val supportsZoomControl = intent.getBooleanExtra(EXTRA_SUPPORTS_ZOOM_CONTROL, true)

        // Created once here and reused by every onShowFileChooser call from the page.
        val fileChooserLauncher = FileChooserContract.registerForActivityResult(this)

        findViewById<ImageButton>(R.id.navBackButton).setOnClickListener {
            this@WebContentActivity.finish()
        }
        findViewById<ImageButton>(R.id.shareButton).run {
            if (supportsSharingUrl) {
                visibility = View.VISIBLE
                setOnClickListener {
                    chooseMethodsToExportUrl(url)
                }
            } else {
                // INVISIBLE keeps the button's space in the toolbar, while the navigation buttons
                // below use GONE.
                visibility = View.INVISIBLE
            }
        }
        findViewById<TextView>(R.id.titleLabel).text = title

        val webView = findViewById<WebView>(R.id.webContentView).apply {
            settings.apply {
                javaScriptEnabled = true
                // With multiple windows on, links that ask for a new window reach onCreateWindow
                // instead of loading in this view.
                setSupportMultipleWindows(true)
                builtInZoomControls = supportsZoomControl
                // Allows pinch zoom when it is supported but never draws the on-screen zoom
                // buttons.
                displayZoomControls = false
                domStorageEnabled = true
            }
            webViewClient = object : BasicAuthWebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    // The back and forward buttons are refreshed both when a page starts and when
                    // it finishes loading.
                    changeWebNavigationState(this@apply)
                }
                override fun onPageFinished(view: WebView, url: String) {
                    firstPageLoaded = true

                    changeWebNavigationState(this@apply)

                    setLoadingViewVisible(false)

                    // if no title provided, set page title
                    if (title.isEmpty()) {
                        // WebView.title is the title of the page that has just loaded.
                        this@WebContentActivity.findViewById<TextView>(R.id.titleLabel).text = this@apply.title ?: ""
                    }
                }

                // Both overloads lead to hookUrl. Returning true stops the WebView's own load,
                // which lets openUrl reload Torisetsu pages with its request properties.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return hookUrl(this@apply, Uri.parse(url))
                }

                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    return hookUrl(this@apply, request.url)
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(view: WebView, dialog: Boolean, userGesture: Boolean, resultMsg: Message): Boolean {
                    // requestFocusNodeHref puts the focused link's address into resultMsg under
                    // "url". If there is none, the default handler runs and no window is opened.
                    view.requestFocusNodeHref(resultMsg)
                    val url = resultMsg.data.getString("url")
                    return if (url == null) {
                        super.onCreateWindow(view, dialog, userGesture, resultMsg)
                    } else {
                        // A link that opens a new window goes to the external browser, unless its
                        // address ends in ".pdf". Such a PDF link is loaded in this view instead.
                        if (!url.endsWith(".pdf")) {
                            openExtBrowser(Uri.parse(url))
                        } else {
                            this@apply.loadUrl(url)
                            setLoadingViewVisible(!firstPageLoaded)
                        }
                        true
                    }
                }

                override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                    // Only images are offered, whatever the page asked for. A null result becomes
                    // an empty array, so the page's callback is answered on every pick.
                    fileChooserLauncher.launch(
                        FileChooserContract.InputParam(FileChooserContract.MimeType.IMAGE) { uri ->
                            filePathCallback?.onReceiveValue(listOfNotNull(uri).toTypedArray())
                        }
                    )
                    return true
                }
            }
            // Only PDF downloads are handled; downloads of any other type are ignored.
            setDownloadListener { downloadUrl, _, _, mimetype, _ ->
                if (mimetype == "application/pdf") {
                    switchToInstructionManualActivity(downloadUrl)
                }
            }
            // Pages can call WebAppInterface through a JavaScript object named "webkit".
            addJavascriptInterface(WebAppInterface(this@WebContentActivity), "webkit")
        }
        if (supportsPageNavigation) {
            findViewById<ImageButton>(R.id.backButton).setOnClickListener {
                webView.goBack()
            }
            findViewById<ImageButton>(R.id.forwardButton).setOnClickListener {
                webView.goForward()
            }
        } else {
            findViewById<ImageButton>(R.id.backButton).visibility = View.GONE
            findViewById<ImageButton>(R.id.forwardButton).visibility = View.GONE
        }

        // If hookUrl did not take the first URL, it is loaded plainly, without NetworkManager's
        // request properties.
        if (!hookUrl(webView, url)) {
            webView.loadUrl(url.toString())
            setLoadingViewVisible(!firstPageLoaded)
        }
    }

    /**
     * A button that cannot navigate is disabled and dimmed to half opacity. The buttons are
     * updated even when navigation is turned off and they are GONE.
     */
    private fun changeWebNavigationState(webView: WebView) {
        findViewById<ImageButton>(R.id.backButton).run {
            isEnabled = webView.canGoBack()
            alpha = if (webView.canGoBack()) 1f else 0.5f
        }
        findViewById<ImageButton>(R.id.forwardButton).run {
            isEnabled = webView.canGoForward()
            alpha = if (webView.canGoForward()) 1f else 0.5f
        }
    }

    private fun hookUrl(webView: WebView, url: Uri): Boolean {
        // A new handler is built on every call. Its callbacks either load a URI through openUrl or
        // end the activity with RESULT_OK.
        val urlHandler = UrlHandler(
            this,
            { uri -> openUrl(webView, uri) },
            {
                setResult(Activity.RESULT_OK)
                finish()
            }
        )
        if (urlHandler.hookTorisetsuUrl(url)) {
            return true
        }

        // The result is true when the URL was handled here and false when the WebView should load
        // it itself.
        return openUrl(webView, url)
    }

    private fun openUrl(webView: WebView, url: Uri): Boolean {
        // Every URL that reaches this method is tracked before the branches below run, including
        // ones that then return false.
        Event.WebViewOpenUrl(url).send()
        return when {
            NetworkManager.isTorisetsuHost(url.host) -> {
                webView.loadUrl(url.toString(), NetworkManager.requestProperties)
                setLoadingViewVisible(!firstPageLoaded)
                true
            }
            url.scheme == "tel" -> {
                try {
                    startActivity(Intent(Intent.ACTION_DIAL, url))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
                // A tel link counts as handled even when no dialer exists, so the WebView never
                // tries to load it.
                true
            }
            else -> false
        }
    }

    private fun switchToInstructionManualActivity(url: String) {
        // This runs only for intents built by newIntentForContent, and a missing product id
        // becomes 0. Without the content extra a PDF download does nothing.
        intent.getStringExtra(EXTRA_CONTENT)?.let { contentString ->
            val productId = intent.getLongExtra(EXTRA_PRODUCT_ID, 0L)
            startActivity(
                InstructionManualActivity.newIntentFromWeb(this, contentString, productId, url)
            )
            // This activity finishes, so going back from the manual does not return to this web
            // page.
            finish()
        }
    }

    private fun chooseMethodsToExportUrl(url: Uri) {
        val openBrowserText = applicationContext.resources.getString(R.string.web_content_open_browser)
        val shareUrlText = applicationContext.resources.getString(R.string.web_content_share_url)
        val dialog = AlertDialogFragment().apply {
            setClickListener{ dialog, buttonType ->
                dialog.dismiss()
                // the item flag marks a list item click; the remaining bits hold its position
                if ((buttonType and AlertDialogFragment.BUTTON_ID_ITEMS) != 0) {
                    // The remaining bits are the item position, in the order of the array passed
                    // to show: BUTTON_ID_ITEMS with 1 clears to 1, which shares the URL.
                    when (buttonType and AlertDialogFragment.BUTTON_ID_ITEMS.inv()) {
                        0 -> {
                            openExtBrowser(url)
                        }
                        1 -> {
                            shareUrl(url)
                        }
                    }
                }
            }
        }
        dialog.show(
            supportFragmentManager,
            applicationContext.resources.getString(R.string.instruction_manual_dialog_share),
            arrayOf(
                openBrowserText,
                shareUrlText,
            ),
            AlertDialogFragment.BUTTON_ID_CANCEL,
        )
    }

    private fun openExtBrowser(url: Uri) {
        // The browser event is sent only when the activity was opened for a product content.
        intent.getStringExtra(EXTRA_CONTENT)?.let { contentString ->
            val content = ProductContent(SafeJSONObject(contentString))
            Event.ContentsOpenWebpageInBrowser(content.contentID).send()
        }

        try {
            startActivity(Intent(Intent.ACTION_VIEW, url))
            // The service starts only after the browser activity has been launched. If no browser
            // exists, the error message is shown instead.
            startService(ApiCommunicationService.newIntent(this))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()

            val message =  resources.getString(R.string.open_web_browser_failed_message)
            AlertDialogFragment().showMessageWithCloseButton(this, message)
        }
    }

    private fun shareUrl(url: Uri) {
        intent.getStringExtra(EXTRA_CONTENT)?.let { contentString ->
            val content = ProductContent(SafeJSONObject(contentString))
            Event.ContentsShareWebpage(content.contentID).send()
        }

        // This local intent hides the activity's own intent for the rest of the method.
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, url.toString())
        startActivity(intent)
        startService(ApiCommunicationService.newIntent(this))
    }

    private fun setLoadingViewVisible(visibility: Boolean) {
        // Made visible before animating, so a fade-in also works when the overlay was GONE. When a
        // fade-out ends, the overlay is set back to GONE.
        val loadingView = findViewById<View>(R.id.loadingOverlayView) ?: return
        // Cancels a fade that is still running, so only the newest target alpha is kept.
        loadingAnimator?.cancel()
        loadingView.visibility = View.VISIBLE
        loadingAnimator = loadingView.animate().alpha(if (visibility) 1f else 0f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    loadingAnimator = null
                    loadingView.visibility = if (visibility) View.VISIBLE else View.GONE
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // The WebView is resumed and paused along with the activity.
        findViewById<WebView>(R.id.webContentView).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<WebView>(R.id.webContentView).onPause()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        finish()
    }

    class WebAppInterface(private val activity: Activity) {
        @JavascriptInterface
        fun accessKeyHandler(accessKey: String) {
            activity.runOnUiThread {
                val pageUrl = activity.findViewById<WebView>(R.id.webContentView)?.url
                val pageHost = pageUrl?.let { Uri.parse(it).host }
                // The host of the page currently loaded is checked, so only a Torisetsu-host page
                // can change the stored key. A call from any other page is ignored.
                if (pageHost == null || !NetworkManager.isTorisetsuHost(pageHost)) {
                    return@runOnUiThread
                }
                (SettingData.sharedInstance()).apply {
                    // The key is saved before the account switch request is sent.
                    this.accessKey = accessKey
                    save()
                }
                // A successful switch does nothing more here. A failed one shows the response's
                // error message in a dialog.
                APICommunicator.switchAccountWithURL(
                    ApplicationData.sharedInstance().apiClientProfileURL(),
                    NetworkManager.Payload(),
                    activity,
                    activity.resources.getString(R.string.sign_in_loading_message),
                    {
                        // success
                    },
                    { error, _ ->
                        APICommunicator.showErrorDialogWithResponseErrorMessage(activity, error)
                        true
                    }
                )
            }
        }
    }
}
