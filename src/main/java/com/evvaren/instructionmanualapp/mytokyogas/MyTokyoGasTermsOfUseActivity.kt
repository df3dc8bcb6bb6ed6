/*
 * Shows the service's terms of use, fetched from the server, and records the user's agreement
 * before moving on. The done button stays disabled until the terms load. After that, a press only
 * acts while the check box, toggled by onAccept, is on. What happens next depends on the
 * nextActivity extra: open web content for sign-in or for linking, or post the agreed version and
 * close. The load callback sets termsOfUseVersion, and the click handler reads it, so the version
 * sent depends on that response.
 */
package com.evvaren.instructionmanualapp.mytokyogas

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.evvaren.instructionmanualapp.ApiCommunicationService
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.mytokyogas.MyTokyoGasAuthActivity.MergeStatus
import com.evvaren.instructionmanualapp.util.EventTracker
import com.evvaren.instructionmanualapp.util.EventTracker.Event

class MyTokyoGasTermsOfUseActivity : EventTracker.GATrackingAppCompatActivity() {
    /**
     * Flipped by each onAccept tap; the done button's listener ignores presses while this is
     * false.
     */
    private var mAccepted = false
    /**
     * Stays null until a load succeeds, and also if the response has no "version" key. The event
     * then sends an empty string, and agreeWithTermsOfUse posts nothing.
     */
    private var termsOfUseVersion: String? = null

    enum class NextActivity(val str: String) {
        SIGNIN("signin"),
        LINK("link"),
        NONE("")
    }

    /**
     * Matches on the enum's string value, so "link" gives LINK. An unknown value such as "other",
     * or an empty string, falls through to NONE.
     */
    private fun toNextActivity(str: String): NextActivity {
        for (nextActivity: NextActivity in NextActivity.values()) {
            if (nextActivity.str == str)
                return nextActivity
        }
        return NextActivity.NONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mytokyogas_terms_of_use)

        // The !! throws if the extra is absent, so start this screen through newIntent, which
        // always sets it.
        val nextActivity = toNextActivity(intent.getStringExtra(EXTRA_NEXT_ACTIVITY)!!)
        val mergeMode: MergeStatus = intent.getSerializableExtra(EXTRA_SET_MERGE_MODE) as MergeStatus

        // NONE: agreeing to updated terms of use without a follow-up screen
        val valueDepending2Entry = nextActivity == NextActivity.NONE

        val textView = findViewById<TextView>(R.id.messageText)
        textView.text = resources.getString(
            if (valueDepending2Entry)
                R.string.mytokyogas_terms_of_use_updated_message
            else
                R.string.mytokyogas_terms_of_use_message
        )

        val button = findViewById<TextView>(R.id.doneButton)
        // Enabled only in the load callback, so presses are ignored until the terms text and
        // version have arrived.
        button.isEnabled = false
        button.text = resources.getString(
            if (valueDepending2Entry)
                R.string.mytokyogas_link_button_simple
            else
                R.string.mytokyogas_link_button_first
        )
        button.setOnClickListener {
            // An enabled button still does nothing unless the check box is on.
            if (mAccepted) {
                Event.MyTokyoGasSettingsAgreeTermsOfUse(
                    EventTracker.TermsOfUseType.MYTOKYOGAS,
                    termsOfUseVersion ?: ""
                ).send()
                when (nextActivity) {
                    NextActivity.SIGNIN -> {
                        startActivity(
                            MyTokyoGasWebContentActivity.newIntentForSignIn(
                                this,
                                termsOfUseVersion,
                                mergeMode
                            )
                        )
                        // Closing here keeps the user from coming back to this screen from the
                        // sign-in flow.
                        finish()
                    }

                    NextActivity.LINK -> {
                        startActivity(
                            MyTokyoGasWebContentActivity.newIntentForLink(
                                this,
                                termsOfUseVersion
                            )
                        )
                        finish()
                    }

                    else -> {
                        // With no follow-up screen, the agreement is posted, and the screen closes
                        // only once that request calls back.
                        agreeWithTermsOfUse()
                    }
                }
            }
        }

        loadTermsOfUse()
    }

    fun onCloseClicked(v: View) {
        finish()
    }

    /**
     * Always returns an empty string; the fetched terms reach the views only through the request
     * callback.
     */
    private fun loadTermsOfUse(): String {
        val termsOfUseUrl = ApplicationData.sharedInstance().apiMyTokyoGasTermsOfUseUrl()
        NetworkManager.getRequestWithURL(termsOfUseUrl, NetworkManager.Payload()) { response ->
            if (response.ok()) {
                response.resultAsJson?.let {
                    val bodyText = it.getStringOrBlank("body")
                    // Only a content_type of exactly "html" is parsed as markup. A missing or
                    // different type shows the body as plain text.
                    val body = if (it.getStringOrNull("content_type") == "html") {
                        @Suppress("DEPRECATION")
                        Html.fromHtml(bodyText)
                    } else {
                        bodyText
                    }
                    val bodyHtmlView = findViewById<TextView>(R.id.bodyHtmlView)
                    bodyHtmlView.text = body
                    // Makes links inside the parsed HTML respond to taps.
                    bodyHtmlView.movementMethod = LinkMovementMethod.getInstance()

                    termsOfUseVersion = it.getStringOrNull("version")

                    val doneButton = findViewById<TextView>(R.id.doneButton)
                    doneButton.isEnabled = true
                }
            } else {
                // On failure the dialog's callback closes the screen, so the user cannot agree to
                // terms that never loaded.
                AlertDialogFragment.Companion.showErrorDialog(
                    supportFragmentManager,
                    resources.getString(R.string.dialog_title_error),
                    response.error
                )  {
                   finish()
                }
            }
        }
        return ""
    }

    private fun agreeWithTermsOfUse() {
        // A null version skips the request entirely and leaves the screen open.
        termsOfUseVersion?.let {
            val payload = NetworkManager.Payload()
            payload.put("terms_of_use_version", it)
            NetworkManager.postRequestWithURL(
                ApplicationData.sharedInstance().apiMyTokyoGasTermsOfUseUrl(),
                payload
            ) {
                // The response is not inspected; the screen closes whatever the server returned.
                finish()
            }
        }
    }

    fun onAccept(v: View) {
        // Each tap flips the state, so two taps return to unchecked.
        mAccepted = !mAccepted
        findViewById<ImageView>(R.id.acceptCheckImageView).apply {
            this.setImageResource(
                if (mAccepted) R.drawable.common_check_button_highlight_terms else R.drawable.common_check_button_terms
            )
        }
        findViewById<TextView>(R.id.doneButton).apply {
            // Only the colours follow the check state; whether the button is enabled is set
            // separately, by the load callback.
            this.setBackgroundColor(if (mAccepted) resources.getColor(R.color.mytokyogas_linkage_termsofuse_button) else Color.WHITE)
            this.setTextColor(if (mAccepted) Color.WHITE else Color.DKGRAY)
        }
    }

    fun onUtilPrivacyLinkText(v: View) {
        Event.MyTokyoGasSettingsOpenPrivacyPolicy().send()
        val uri = Uri.parse(ApplicationData.sharedInstance().myTokyoGasUtilityPrivacyUrl())
        startActivity(Intent(Intent.ACTION_VIEW, uri))
        // Each link tap opens the browser and then starts this service too.
        startService(ApiCommunicationService.newIntent(this))
    }

    fun onTermsOfUseLinkText(v: View) {
        Event.MyTokyoGasSettingsOpenTermsOfUseWebpage().send()
        val uri = Uri.parse(ApplicationData.sharedInstance().myTokyoGasTermsOfUseUrl())
        startActivity(Intent(Intent.ACTION_VIEW, uri))
        startService(ApiCommunicationService.newIntent(this))
    }

    companion object {
        private const val EXTRA_NEXT_ACTIVITY = "nextActivity"
        private const val EXTRA_SET_MERGE_MODE = "mergeMode"

        /**
         * Merge defaults to YES. It is stored as a Serializable extra and read back with a cast in
         * onCreate.
         */
        fun newIntent(
            context: Context,
            nextActivity: NextActivity,
            merge: MergeStatus = MergeStatus.YES
        ): Intent {
            return Intent(context, MyTokyoGasTermsOfUseActivity::class.java).apply {
                this.putExtra(EXTRA_NEXT_ACTIVITY, nextActivity.str)
                this.putExtra(EXTRA_SET_MERGE_MODE, merge)
            }
        }
    }
}
