/*
 * Shows a terms-of-service page in a WebView with agree and disagree buttons, and passes both
 * clicks to a presenter. As a StringCallback it loads any URL given to accept into the WebView,
 * with JavaScript turned on. The layout is inflated first and its children are looked up
 * afterwards. presenter must be assigned before either button is tapped.
 */
package app.callback

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.button.MaterialButton
import com.garvimex.sdk.support.R

@SuppressLint("SetJavaScriptEnabled")
class TermsOfServiceView(
    context: Context,
) : ConstraintLayout(context), StringCallback {

    init {
        inflate(context, R.layout.terms_of_service_view, this)
    }

    private lateinit var agreeButton: MaterialButton
    private lateinit var disagreeButton: MaterialButton
    private lateinit var webView: WebView

    lateinit var presenter: TermsOfServicePresenter

    /**
     * This block runs after the one that inflates the layout, so findViewById can find the
     * inflated children. In the opposite order the lookups would have nothing to find.
     */
    init {
        agreeButton = findViewById(R.id.agreeButton)
        disagreeButton = findViewById(R.id.disagreeButton)
        webView = findViewById(R.id.termsOfServiceWebView)
        setupWebView()
        // The presenter is read only when a click happens. An unassigned presenter makes a tap
        // throw instead of failing during construction.
        agreeButton.setOnClickListener { presenter.onAgreeClicked() }
        disagreeButton.setOnClickListener { presenter.onDisagreeClicked() }
    }

    /**
     * The URL is loaded exactly as given, with no checks.
     */
    override fun accept(url: String) {
        webView.loadUrl(url)
    }

    private fun setupWebView() {
        webView.webViewClient = TermsWebViewClient()
        webView.settings.javaScriptEnabled = true
    }

    class TermsWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
        }
    }
}
