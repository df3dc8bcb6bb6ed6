/*
 * Hosts a WebView that shows manual web content chosen by a "path" entry in the fragment's
 * arguments, and steers each link the page follows. Navigation requests pass through hookUrl. It
 * either reloads the configured page, lets UrlHandler claim the link, opens it in a new
 * WebContentActivity when shown on a tab, or loads it here with NetworkManager's request headers
 * via openUrl. onStart arms fetchNeeded and the next onResume consumes it, calling the home API
 * and then either reloading the page or replaying page show events. A fading overlay covers the
 * view until the first page load finishes.
 */
package com.evvaren.instructionmanualapp.productcontent

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewPropertyAnimator
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.fragment.app.Fragment

import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.UrlHandler
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.common.BasicAuthWebViewClient
import com.evvaren.instructionmanualapp.common.FileChooserContract

import java.util.Date

class WebContentFragment : Fragment(R.layout.fragment_webcontent) {
    /**
     * Epoch milliseconds of the last finished page load, 0 until one finishes. While 0, page
     * starts show the overlay and the next resume forces a full load.
     */
    private var pageLoadedTime: Long = 0

    /**
     * Set in onStart and cleared by the next onResume, so only a resume that follows a start
     * fetches and reloads, not one after a mere pause.
     */
    private var fetchNeeded: Boolean = false

    /**
     * Called after the home API call returns through either callback; null means nobody is told.
     */
    var onUpdateWebContent: (() -> Unit)? = null

    private var loadingAnimator: ViewPropertyAnimator? = null

    /**
     * Parsed from the string stored by newInstance; the !! throws if the fragment was created
     * without that argument.
     */
    private val queryParams: SafeJSONObject by lazy {
        requireArguments().getString(BUNDLE_QUERY_PARAMS)!!.let { SafeJSONObject(it) }
    }

    /**
     * When true, links not otherwise handled open in a new WebContentActivity instead of in this
     * view.
     */
    private val onTab: Boolean by lazy {
        requireArguments().getBoolean(BUNDLE_ON_TAB)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pageLoadedTime = 0
        // Registered while the view is created, so the launcher exists before any page asks for a
        // file.
        val fileChooserLauncher = FileChooserContract.registerForActivityResult(this)
        val webView = view.findViewById<WebTabView>(R.id.webContentView)
        webView.settings.run {
            javaScriptEnabled = true
            setSupportMultipleWindows(true)
            builtInZoomControls = false
            domStorageEnabled = true
        }
        webView.webViewClient = object : BasicAuthWebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Shows the overlay only while no load has finished yet; later navigations fade it
                // out instead.
                navigationStateChanged(pageLoadedTime == 0L)
            }

            override fun onPageFinished(view: WebView, url: String) {
                pageLoadedTime = Date().time
                navigationStateChanged(false)
            }

            // Both overloads route to hookUrl; returning true stops the WebView from loading the
            // address itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return hookUrl(webView, Uri.parse(url))
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return hookUrl(webView, request.url)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView, dialog: Boolean, userGesture: Boolean, resultMsg: Message): Boolean {
                // Asks the WebView to put the tapped link's address into the message data under
                // "url". When one is found, no popup window is created: PDFs load in this view and
                // anything else goes to an external browser.
                view.requestFocusNodeHref(resultMsg)
                resultMsg.data.getString("url")?.let {
                    if (!it.endsWith(".pdf")) {
                        openExtBrowser(Uri.parse(it))
                    } else {
                        webView.loadUrl(it)
                    }
                    return true
                }
                return super.onCreateWindow(view, dialog, userGesture, resultMsg)
            }

            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                // Offers image files only; a null result becomes an empty array through
                // listOfNotNull, so the page's callback still gets an answer.
                fileChooserLauncher.launch(FileChooserContract.InputParam(FileChooserContract.MimeType.IMAGE) {
                    filePathCallback?.onReceiveValue(listOfNotNull(it).toTypedArray())
                })
                return true
            }
        }
        webView.setDownloadListener { _, _, _, mimeType, _ ->
            if (mimeType == "application/pdf") {
                // @todo 未対応
                return@setDownloadListener
            }
        }
        // Shows the overlay before the first page has started loading.
        navigationStateChanged(true)
    }

    override fun onStart() {
        super.onStart()
        fetchNeeded = true
    }

    override fun onResume() {
        super.onResume()
        if (fetchNeeded) {
            fetchNeeded = false
            fetch()
            reloadPage()
        }
    }

    private fun reloadPage() {
        val webView = view?.findViewById<WebTabView>(R.id.webContentView) ?: return
        // Reloads when more than an hour (3600 * 1000 = 3,600,000 ms) has passed since the last
        // finished load. A view that has never finished loading has pageLoadedTime 0, so its
        // first resume always loads.
        if (Date().time - pageLoadedTime > 3600 * 1000) {
            val path = queryParams.getStringOrNull("path")
            val uri = if (path != null) Uri.parse(ApplicationData.sharedInstance().officialWebContentURL(path)) else null
            // A URL on the manual host loads with NetworkManager's headers, and any other host
            // falls back to a plain load. With no path, nothing is loaded.
            if (uri != null && !openUrl(webView, uri)) {
                webView.loadUrl(uri.toString())
            }
        } else {
            // Within the hour the page is left as it is. These scripts fire pagehide then pageshow
            // with persisted true, so page scripts can react as if the page were restored from
            // cache.
            webView.loadUrl("javascript:window.dispatchEvent(new PageTransitionEvent('pagehide', { persisted: true }));")
            webView.loadUrl("javascript:window.dispatchEvent(new PageTransitionEvent('pageshow', { persisted: true }));")
        }
    }

    private fun fetch() {
        // Both callbacks given to invokeHomeApi run the same listener, so it is notified whichever
        // one fires.
        val updateContent = { onUpdateWebContent?.invoke() }
        APICommunicator.invokeHomeApi({
            updateContent()
        }, {
            updateContent()
        })
    }

    private fun isReloadUrl(url: String): Boolean {
        val path = queryParams.getStringOrNull("path")
        // Matches either the raw path or the full official URL built from it, so a link back to
        // the configured page counts as a reload.
        return if (path == null) false else path == url || ApplicationData.sharedInstance().officialWebContentURL(path) == url
    }

    private fun hookUrl(webView: WebTabView, uri: Uri): Boolean {
        // Example with onTab true: a link to the configured page loads here via openUrl, and a
        // link UrlHandler does not claim starts WebContentActivity and returns true. With onTab
        // false, that same link goes to openUrl, which returns false for other hosts, so the
        // WebView loads it unchanged.
        return if (isReloadUrl(uri.toString())) {
            openUrl(webView, uri)
        } else {
            // The second lambda does nothing; only the first, which loads through openUrl, can act
            // on this view.
            val urlHandler = UrlHandler(requireActivity(), { url ->
                openUrl(webView, url)
            }, {
                // no op
            })
            if (urlHandler.hookTorisetsuUrl(uri)) {
                true
            } else {
                if (onTab) {
                    startActivity(WebContentActivity.newIntent(requireActivity(), uri))
                    true
                } else {
                    openUrl(webView, uri)
                }
            }
        }
    }

    private fun openUrl(webView: WebTabView, uri: Uri): Boolean {
        // Returning true for the manual host replaces the pending navigation with one that carries
        // the request headers.
        return if (NetworkManager.isTorisetsuHost(uri.host)) {
            webView.loadUrl(uri.toString(), NetworkManager.requestProperties)
            true
        } else false
    }

    private fun openExtBrowser(uri: Uri) {
        try {
            // Throws ActivityNotFoundException when no app can view the address; the user then
            // sees an alert instead.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            AlertDialogFragment().showMessageWithCloseButton(requireActivity(), resources.getString(R.string.open_web_browser_failed_message))
        }
    }

    private fun navigationStateChanged(loading: Boolean) {
        setLoadingViewVisible(loading)
    }

    private fun setLoadingViewVisible(visible: Boolean) {
        val loadingView = view?.findViewById<View>(R.id.loadingOverlayView) ?: return
        // Stops any fade in progress so two animations don't compete over alpha.
        loadingAnimator?.cancel()
        // Made visible before animating so a fade-in from GONE can be seen. GONE is set only at
        // the end of a fade-out, after which the overlay takes no space and receives no touches.
        loadingView.visibility = View.VISIBLE
        loadingAnimator = loadingView.animate().alpha(if (visible) 1f else 0f).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                loadingAnimator = null
                loadingView.visibility = if (visible) View.VISIBLE else View.GONE
            }
        })
    }

    companion object {
        private const val BUNDLE_QUERY_PARAMS = "query_params"
        private const val BUNDLE_ON_TAB = "on_tab"

        fun newInstance(queryParams: SafeJSONObject, onTab: Boolean = false) = WebContentFragment().also {
            // The query params are stored as a string, which queryParams parses back lazily on
            // first use.
            it.arguments = Bundle().also { bundle ->
                bundle.putString(BUNDLE_QUERY_PARAMS, SafeJSONObject.Builder(queryParams).toString())
                bundle.putBoolean(BUNDLE_ON_TAB, onTab)
            }
        }
    }
}
