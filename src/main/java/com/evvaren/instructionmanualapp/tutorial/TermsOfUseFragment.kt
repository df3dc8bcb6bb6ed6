/*
 * Shows a terms-of-use text in a WebView and keeps the done button disabled until the user ticks
 * the accept control. Arguments from newInstance are read in onCreate. onAttach requires the host
 * context to implement OnCompleteListener. onCreateView wires the views. Each toggle reports the
 * new state through onAgreeChecked, and the done button reports through onComplete. The
 * termsOfUseOnly flag swaps the message, the logo and the done-button images, and it drops the
 * sign-in action.
 */
package com.evvaren.instructionmanualapp.tutorial

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.util.Crypto
import com.evvaren.instructionmanualapp.util.EventTracker
import com.evvaren.instructionmanualapp.util.Log

class TermsOfUseFragment : Fragment() {
    /**
     * The host implements this. onAgreeChecked fires on every toggle with the new state.
     * onComplete fires when done is pressed, with action "signin", or null in terms-only mode.
     */
    interface OnCompleteListener {
        fun onComplete(version: String?, action: String?)
        fun onAgreeChecked(version: String?, checked: Boolean)
    }

    private var version: String? = null
    private lateinit var body: String
    /**
     * "html" survives only when there are no arguments. If the arguments lack a type, the value
     * becomes "", and showTermsOfUse then treats the body as plain text.
     */
    private var contentType = "html"
    private var listener: OnCompleteListener? = null
    private var accepted = false
    private var termsOfUseOnly = false
    private lateinit var doneButton: ImageButton
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            version = args.getString(ARG_AGREEMENT_VERSION)
            // A missing body fails here at creation, not later when the page is rendered.
            body = args.getString(ARG_BODY) ?: throw java.lang.IllegalArgumentException("extra 'body' must not be null")
            contentType = args.getString(ARG_TYPE) ?: ""
            termsOfUseOnly = args.getBoolean(ARG_TERMSOFUSE_ONLY)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listener = context as OnCompleteListener
        } catch (e: ClassCastException) {
            Log.e(TAG, "activity need implements OnCompleteListener", e)
            // Rethrown so the fragment cannot run without a host to report to.
            throw e
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_termsofuse, null)

        val messageText = view.findViewById<TextView>(R.id.messageText)
        val acceptGuideTextView = view.findViewById<TextView>(R.id.acceptGuideTextView)
        val bodyHtmlView = view.findViewById<WebView>(R.id.bodyHtmlView)
        bodyHtmlView.settings.defaultFontSize = 12
        bodyHtmlView.settings.defaultFixedFontSize = 12

        val acceptCheckImageView = view.findViewById<ImageButton>(R.id.acceptCheckImageView)
        // Kept as a field because updateAccept, which the toggle listeners also call, changes its
        // image and enabled state.
        doneButton = view.findViewById<ImageButton>(R.id.doneButton)

        acceptCheckImageView.setOnClickListener { toggleAccept(acceptCheckImageView) }
        // The guide text toggles acceptance too, so tapping the label acts like tapping the check
        // image.
        acceptGuideTextView.setOnClickListener { toggleAccept(acceptCheckImageView) }
        doneButton.setOnClickListener {
            listener?.let { listener ->
                EventTracker.Event.TermsOfUseAgreeTermsOfUse().send()
                listener.onComplete(version, if (!termsOfUseOnly) ACTION_SIGNIN else null)
            }
        }
        // Terms-only mode changes the message, the logo and the done image. updateAccept below
        // sets the done image again from the accepted state.
        if (termsOfUseOnly) {
            messageText.setText(R.string.fragment_termsofuseonly_message)
            view.findViewById<ImageView>(R.id.termsofuse_logo).setImageDrawable(view.getResources().getDrawable(R.drawable.torisetsu_logo))
            view.findViewById<ImageButton>(R.id.doneButton).setImageDrawable(view.getResources().getDrawable(R.drawable.termsofuseview_enter_highlight))
        }
        showTermsOfUse(bodyHtmlView)

        // Applies the initial state. accepted starts false, so done is disabled.
        updateAccept()
        return view
    }

    private fun toggleAccept(acceptButton: ImageButton) {
        accepted = !accepted
        val checked = accepted
        listener?.let { listener ->
            listener.onAgreeChecked(version, checked)
        }
        // The selected state is what shows the check image as ticked or unticked.
        acceptButton.setSelected(accepted)
        updateAccept()
    }

    private fun updateAccept() {
        if (accepted) {
            // Accepted shows the "enter" images. Unaccepted shows the "highlight" variants, whose
            // choice between two sets depends on terms-only mode.
            doneButton.setImageResource(if (!termsOfUseOnly) R.drawable.enter else R.drawable.termsofuseview_enter)
        } else {
            doneButton.setImageResource(if (!termsOfUseOnly) R.drawable.enter_highlight else R.drawable.termsofuseview_enter_highlight)
        }
        doneButton.setEnabled(accepted)
    }

    private fun showTermsOfUse(bodyHtmlView: WebView) {
        var body = this.body
        // Plain text is HTML-escaped and wrapped in a pre-wrap block. For example, "a<b" becomes
        // "a&lt;b", and line breaks are kept while long lines still wrap.
        if (contentType != "html") {
            body = "<pre style=\"white-space: pre-wrap;\">${TextUtils.htmlEncode(body)}</pre>"
        }
        // The page is passed as base64 with the "base64" encoding flag, so characters in the
        // markup are not read as URL syntax by loadData.
        val bodyData = Crypto.bytesToBase64(body.toByteArray(Charsets.UTF_8))
        bodyHtmlView.loadData(bodyData, "text/html; charset=utf-8", "base64")
    }

    companion object {
        private const val TAG = "TermsOfUseFragment"
        private const val ARG_AGREEMENT_VERSION = "version"
        private const val ARG_BODY = "body"
        private const val ARG_TYPE = "type"
        private const val ARG_TERMSOFUSE_ONLY = "showTermsOfUseOnly"

        fun newInstance(body: String, version: String?, type: String, showTermsOfUseOnly: Boolean): TermsOfUseFragment =
                TermsOfUseFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_BODY, body)
                        putString(ARG_AGREEMENT_VERSION, version)
                        putString(ARG_TYPE, type)
                        putBoolean(ARG_TERMSOFUSE_ONLY, showTermsOfUseOnly)
                    }
                }

        /**
         * action: 利用条件画面からサインイン画面に進むことを示す値(利用条件のみの画面の場合はnull)
         */
        private const val ACTION_SIGNIN = "signin"
    }
}
