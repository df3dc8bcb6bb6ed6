package com.evvaren.instructionmanualapp.common

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.util.Crypto

/**
 * Displays a title and a plain text or html body in full screen.
 */
class FullScreenTextActivity : AppCompatActivity() {
    private lateinit var _titleLabel: TextView
    private lateinit var _webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreentext)
        _titleLabel = findViewById(R.id.titleLabel)
        _webView = findViewById(R.id.bodyHtmlView)
        // Setting the fixed size as well covers the monospace font that the <pre> wrapper uses for
        // plain text.
        _webView.settings.defaultFontSize = 12
        _webView.settings.defaultFixedFontSize = 12

        val intent = this.intent
        // Title and text are required, and a missing one throws here. newIntent always sets both.
        val title = intent.getStringExtra(EXTRA_TITLE)!!
        val text = intent.getStringExtra(EXTRA_TEXT)!!
        val contentType = intent.getStringExtra(EXTRA_CONTENT_TYPE)

        _titleLabel.text = title
        // pre-wrap keeps the line breaks and spaces of plain text while still wrapping long lines.
        val bodyHtml = if (contentType == "html") text else "<pre style=\"white-space: pre-wrap;\">${TextUtils.htmlEncode(text)}</pre>"
        // Base64 keeps characters such as # and % in the html from being read as URL syntax by
        // loadData. The charset makes the decoded bytes be read as UTF-8.
        _webView.loadData(Crypto.bytesToBase64(bodyHtml.toByteArray(Charsets.UTF_8)), "text/html; charset=utf-8", "base64")
    }

    public override fun onResume() {
        super.onResume()
        // Keeps the WebView's processing in step with the activity's lifecycle.
        _webView.onResume()
    }

    public override fun onPause() {
        super.onPause()
        _webView.onPause()
    }

    fun onReturnClicked(v: View?) {
        finish()
    }

    /**
     * Back takes the same path as the return button.
     */
    override fun onBackPressed() {
        onReturnClicked(null)
    }

    companion object {
        private val TAG = "FullScreenTextAct"

        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_CONTENT_TYPE = "contentType"

        /**
         * Creates an intent to be used to launch this activity.
         *
         * @param title activity title.
         * @param text text in the text view.
         * @param contentType type of `text`; "html" shows it as html, anything else as plain text.
         */
        fun newIntent(context: Context, title: String, text: String, contentType: String): Intent {
            val intent = Intent(context, FullScreenTextActivity::class.java)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_TEXT, text)
            intent.putExtra(EXTRA_CONTENT_TYPE, contentType)
            return intent
        }
    }
}
