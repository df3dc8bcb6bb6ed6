/*
 * Lets the user enter a linkage code and send it to the linkage API through
 * APICommunicator.switchAccountWithURL. The code can arrive prefilled through the "code" intent
 * extra, and pressing send calls link with an empty list of agreed terms. If the server reply
 * lists required terms of use, the terms screen is shown and the list the user agrees to is passed
 * back into link, which sends the request again. On success the top screen is opened through
 * TopActivity.newIntentToOpenOwned.
 */
package com.evvaren.instructionmanualapp.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.model.TermsOfUse
import com.evvaren.instructionmanualapp.util.EventTracker

class TorisetsuLinkageLinkActivity : EventTracker.GATrackingAppCompatActivity() {
    companion object {
        private const val TAG = "TorisetsuLinkageEditAct"

        private val REQCODE_TERMS_OF_USE = 1
        /**
         * Adds the "code" extra only when it is non-null, so onCreate leaves the text field
         * untouched when no code is given.
         */
        fun newIntent(context: Context, code: String? = null): Intent {
            val intent = Intent(context, TorisetsuLinkageLinkActivity::class.java)
            if (code != null) {
                intent.putExtra("code", code)
            }
            return intent
        }
    }

    private var mCodeEditText: EditText? = null
    private var mSendButton: Button? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_torisetsu_linkage_edit)

        mCodeEditText = findViewById(R.id.torisetsuLinkageEditText)
        if (mCodeEditText != null) {
            // The field is cleared before appending so that the extra replaces any existing text
            // rather than being added to it.
            intent.getStringExtra("code")?.let { code->
                mCodeEditText!!.text.clear()
                mCodeEditText!!.text.append(code)
            }
        }

        mSendButton = findViewById<View>(R.id.sendButton) as Button
        // The first attempt always sends an empty agreed list; only the terms-of-use callback in
        // link retries with a filled one.
        mSendButton!!.setOnClickListener { v: View? -> link(emptyList()) }
    }

    fun onReturnClicked(v: View?) {
        finish()
    }

    override fun onBackPressed() {
        onReturnClicked(null)
    }

    fun link(agreedTermsOfUses: List<TermsOfUse>) {
        // Disabled for the length of the attempt so the request cannot be sent twice; the
        // empty-code branch and each callback below turn it back on.
        mSendButton!!.isEnabled = false

        val code = if (mCodeEditText!!.text != null) mCodeEditText!!.text.toString() else ""
        if (code.isEmpty()) {
            AlertDialogFragment().showMessageWithCloseButton(
                this, applicationContext.resources
                    .getString(R.string.torisetsu_linkage_edit_input_err_message)
            )
            mSendButton!!.isEnabled = true
            return
        }

        val url = ApplicationData.sharedInstance().apiTorisetsuLinkageLinkUrl()

        val payload = NetworkManager.Payload()
        payload.put("auth_code", code)
        // Each agreed term contributes its json to an array, which is turned into a string before
        // it goes into the payload.
        payload.put(
            "agreed_terms_of_uses", SafeJSONArray.Builder()
                .putIter(agreedTermsOfUses) { agreed: TermsOfUse -> agreed.json }
                .toString()
        )
        val label = applicationContext.resources
            .getString(R.string.torisetsu_linkage_processing_message)
        APICommunicator.switchAccountWithURL(
            url,
            payload,
            this,
            label, // 引き継ぎ中
            { this.onLinkSucceeded() },
            { _: NetworkManager.Error, _: Boolean -> // error
                mSendButton!!.isEnabled = true
                false
            },
            { payload: SafeJSONObject? ->
                // needs agreed_terms_of_use
                mSendButton!!.isEnabled = true

                // A missing payload or missing "required_terms_of_uses" key falls through to
                // returning false.
                if (payload != null && payload.has("required_terms_of_uses")) {
                    val array = payload.getJSONArray("required_terms_of_uses")
                    val requiredTermsOfUses: List<TermsOfUse> =
                        array?.toList { json: SafeJSONObject ->
                            TermsOfUse(json)
                        } ?: emptyList()
                    // An empty required list means there is nothing to agree to, so no terms
                    // screen is shown.
                    if (!requiredTermsOfUses.isEmpty()) {
                        val message = payload.getStringOrBlank("message")
                        // When the user agrees, link runs again with the agreed terms and reads
                        // the code from the text field again at that moment.
                        GenericTermsOfUseActivity.show(
                            this,
                            requiredTermsOfUses,
                            message
                        ) { agreedTermsOfUses: List<TermsOfUse> -> this.link(agreedTermsOfUses) }
                        // Returns true only after the terms screen has been shown.
                        return@switchAccountWithURL true // handled
                    }
                }
                false
            }
        )
    }

    private fun onLinkSucceeded() {
        if (mSendButton != null) {
            // Re-enabled here so the button works again if the user comes back to this screen
            // after the top screen opens.
            mSendButton!!.isEnabled = true
        }

        val intent = TopActivity.newIntentToOpenOwned(this)
        startActivity(intent)
    }
}
