/*
 * Shows a web page from a given URI in a borderless, transparent dialog, which can be made
 * impossible for the user to close. showPopup replaces any dialog already shown under the same tag
 * and passes the URI and the closable flag as arguments, and onCreateDialog reads them back to
 * build the view. The first page load stays inside the embedded WebView. After a page has finished
 * loading, any further navigation dismisses the dialog and opens the target in the app's own web
 * screen, while new-window requests go to an external browser app.
 */
package com.evvaren.instructionmanualapp.common

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.Window
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.evvaren.instructionmanualapp.ApiCommunicationService
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.productcontent.WebContentActivity

class InAppMessagingFragment : DialogFragment(), DialogInterface.OnDismissListener {

    companion object {
        private const val TAG = "InAppMessagingFragment"
        private const val BUNDLE_URI = "uri"
        private const val BUNDLE_UNCLOSABLE = "unclosable"

        /**
         * Removing the previous popup and adding the new one share one transaction, so the old
         * dialog is replaced rather than stacked.
         */
        fun showPopup(manager: FragmentManager, uri: Uri, unclosable: Boolean) {
            val fragmentTransaction = manager.beginTransaction()
            popupFragment(manager)?.let { last ->
                fragmentTransaction.remove(last)
            }

            val inAppMessagingFragment = InAppMessagingFragment()
            val args = Bundle().apply {
                putParcelable(BUNDLE_URI, uri)
                putBoolean(BUNDLE_UNCLOSABLE, unclosable)
            }
            inAppMessagingFragment.arguments = args
            inAppMessagingFragment.show(fragmentTransaction, TAG)
        }


        /**
         * Returns null when no fragment carries TAG; a fragment of another type under that tag
         * would make the cast throw.
         */
        fun popupFragment(manager: FragmentManager): InAppMessagingFragment? {
            return manager.findFragmentByTag(TAG) as InAppMessagingFragment?
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = Dialog(requireContext()).apply {
            window!!.requestFeature(Window.FEATURE_NO_TITLE)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            setContentView(R.layout.fragment_in_app_messaging)
        }


        // Throws if there are no arguments or no URI in them, so the fragment has to be created
        // through showPopup.
        val uri = arguments?.getParcelable<Uri?>(BUNDLE_URI) ?: throw Exception("uri cannot be null")
        // A missing flag reads as false, meaning closable; the throw fires only when arguments
        // itself is null.
        val unclosable = arguments?.getBoolean(BUNDLE_UNCLOSABLE) ?: throw Exception("unclosable cannot be null")


        val closeButton = dialog.findViewById<ImageView>(R.id.close_button)
        // Unclosable hides the close button and also blocks back-press and outside-touch
        // cancellation through isCancelable.
        if (unclosable) {
            closeButton.visibility = View.GONE
            isCancelable = false
        } else {
            closeButton.setOnClickListener {
                dismiss()
            }
            isCancelable = true
        }



        val webView: WebView = dialog.findViewById(R.id.webview)
        webView.setBackgroundColor(Color.TRANSPARENT)

        // Both clients below capture this value, and it is only ever set to true; until then,
        // redirects during the first load stay in this WebView.
        var pageLoaded = false

        webView.settings.apply {

            setUseWideViewPort(true)
            setLoadWithOverviewMode(true)

            setSupportZoom(false)

            setJavaScriptEnabled(true)
            cacheMode = WebSettings.LOAD_DEFAULT
            builtInZoomControls = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            // Needed for onCreateWindow below to be called for target=_blank links or window.open.
            setSupportMultipleWindows(true)
        }


        // Links followed after the first page load open in the internal browser
        webView.webViewClient = object : BasicAuthWebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                pageLoaded = true
            }


            override fun shouldOverrideUrlLoading(view: WebView, targetUrl: String): Boolean {

                return if (pageLoaded) {
                    openInternalBrowser(Uri.parse(targetUrl))
                    true
                } else {
                    false
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return if (pageLoaded) {
                    openInternalBrowser(request.url)
                    true
                } else {
                    false
                }
            }
        }

        // Pages opened as new windows go to the external browser
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                // Asks the WebView to put the focused link's href into resultMsg's data bundle
                // under "url".
                view.requestFocusNodeHref(resultMsg)
                val url = resultMsg.data.getString("url")
                if (url == null) {
                    /* Error */
                    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                } else {
                    openExternalBrowser(Uri.parse(url))
                    return true
                }
            }
        }

        // Requests to this host carry the extra request properties from NetworkManager; other
        // hosts load without them.
        if (NetworkManager.isTorisetsuHost(uri.host)) {
            webView.loadUrl(uri.toString(), NetworkManager.getRequestProperties())
        } else {
            webView.loadUrl(uri.toString())
        }


        return dialog
    }


    /**
     * Dismisses first so the popup is not left behind the new screen; requireContext throws if the
     * fragment is already detached.
     */
    internal fun openInternalBrowser(url: Uri) {
        dismiss()

        startActivity(WebContentActivity.newIntent(requireContext(), url))
    }


    private fun openExternalBrowser(url: Uri) {
        dismiss()
        val intent = Intent(Intent.ACTION_VIEW, url)
        startActivity(intent)
        // Starts the service only if the fragment still has a context at this point.
        this@InAppMessagingFragment.context?.let {
            it.startService(ApiCommunicationService.newIntent(it))
        }
    }
}
