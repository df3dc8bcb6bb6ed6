/*
 * Shows the au ID terms of use and the torisetsu terms of use, each fetched as JSON from its own
 * URL, and records the version each response reports. onCreate reads both URLs from
 * ApplicationData, shows one of two accept buttons depending on the requested next step, and
 * starts both loads. Each successful load fills a TextView, stores its version in
 * termsOfUseVersion and enables doneButton. When both versions are present and the checkbox is
 * ticked, the accept listener sends tracking events and either opens AuWebContentActivity or posts
 * both versions back before finishing.
 */
package com.evvaren.instructionmanualapp.au

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.util.EventTracker

class AuTermsOfUseActivity: EventTracker.GATrackingAppCompatActivity() {
    companion object {
        private const val EXTRA_NEXT_ACTIVITY = "nextActivity"
        private const val EXTRA_SET_MERGE_MODE = "mergeMode"

        /**
         * The next step is stored as its str and read back through toNextActivity. The merge
         * status is stored as a Serializable, and onCreate casts it back to MergeStatus.
         */
        fun newIntent(context: Context, nextActivity: NextActivity, merge: AuAuthActivity.MergeStatus = AuAuthActivity.MergeStatus.YES): Intent {
            val intent = Intent(context, AuTermsOfUseActivity::class.java)
            intent.putExtra(EXTRA_NEXT_ACTIVITY, nextActivity.str)
            intent.putExtra(EXTRA_SET_MERGE_MODE, merge)
            return intent
        }

        private const val KEY_AU_TERMS_OF_USE_VERSION = "auTermsOfUseVersion"
        private const val KEY_TORISETSU_TERMS_OF_USE_VERSION = "torisetsuTermsOfUseVersion"
    }

    /**
     * NONE selects the terms-updated flow, where agreement is posted here instead of continuing to
     * a web sign-in or link page.
     */
    enum class NextActivity (val str: String) {
        SIGNIN("signin"),
        LINK("link"),
        NONE("")
    }

    /**
     * Any string matching no entry falls back to NONE, so "signin" gives SIGNIN and an
     * unrecognised value gives the update flow.
     */
    private fun toNextActivity (str: String): NextActivity {
        return NextActivity.values().firstOrNull { it.str == str } ?: NextActivity.NONE
    }

    /**
     * Filled by loadTermsOfUse and drained by agreeWithTermsOfUse. It uses the same two keys as
     * termsOfUseUrl, so an empty map means both agreements have been handled.
     */
    private val termsOfUseVersion = mutableMapOf<String, String>()
    private val termsOfUseUrl = mutableMapOf<String, String>()
    /**
     * Toggled by onAccept and checked by the accept listener before anything proceeds.
     */
    internal var mAccepted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_au_terms_of_use)

        val appData = ApplicationData.sharedInstance()
        termsOfUseUrl[KEY_AU_TERMS_OF_USE_VERSION] = appData.apiAuTermsOfUseUrl()
        termsOfUseUrl[KEY_TORISETSU_TERMS_OF_USE_VERSION] = appData.apiAuTorisetsuTermsOfUseUrl()

        doneButton = findViewById(R.id.doneButton)
        // Stays disabled until at least one terms load succeeds.
        doneButton!!.isEnabled = false

        val intent = intent
        // The extra is required; if it is missing, the non-null assertion throws.
        val nextActivityStr = intent.getStringExtra(EXTRA_NEXT_ACTIVITY)!!
        val nextActivity = toNextActivity(nextActivityStr)
        val mergeMode = intent.getSerializableExtra(EXTRA_SET_MERGE_MODE) as AuAuthActivity.MergeStatus

        val auIdSignInButton = findViewById<ImageButton>(R.id.auIdSignInButton)
        // Only one accept control stays visible: doneButton for the update flow, or
        // auIdSignInButton for sign-in and link.
        if (nextActivity == NextActivity.NONE) {
            // 利用規約のアップデート の場合
            val messageTextView = findViewById<TextView>(R.id.messageText)
            messageTextView.text = resources.getString(R.string.au_terms_of_use_updated_message)
            doneButton!!.text = resources.getString(R.string.au_link_button_simple)
            doneButton!!.setOnClickListener(createAcceptClickListener(nextActivity, mergeMode))

            // 切り替え
            auIdSignInButton.visibility = View.GONE
        } else {
            // サインイン/ オートリンクの場合
            auIdSignInButton.setOnClickListener(createAcceptClickListener(nextActivity, mergeMode))

            // 切り替え
            doneButton!!.visibility = View.GONE
        }

        // ID/ 取説の利用規約を読み込む
        loadTermsOfUse(KEY_AU_TERMS_OF_USE_VERSION, findViewById<TextView>(R.id.bodyTextView))
        loadTermsOfUse(KEY_TORISETSU_TERMS_OF_USE_VERSION, findViewById<TextView>(R.id.torisetsuBodyTextView))
    }

    private fun createAcceptClickListener(nextActivity: NextActivity, mergeMode: AuAuthActivity.MergeStatus): View.OnClickListener {
        return View.OnClickListener {
            val auIdVersion = termsOfUseVersion[KEY_AU_TERMS_OF_USE_VERSION]
            val torisetsuVersion = termsOfUseVersion[KEY_TORISETSU_TERMS_OF_USE_VERSION]
            // Both versions must have loaded, so accepting before both responses arrive shows the
            // require-accept alert instead of continuing.
            if (mAccepted && auIdVersion != null && torisetsuVersion != null) {
                EventTracker.Event.AuIdSettingsAgreeTermsOfUse(EventTracker.TermsOfUseType.AUID, auIdVersion).send()
                EventTracker.Event.AuIdSettingsAgreeTermsOfUse(EventTracker.TermsOfUseType.TORISETSU, torisetsuVersion).send()
                if (nextActivity == NextActivity.SIGNIN) {
                    val title = applicationContext.resources.getString(R.string.au_sign_in_title)
                    val signInUrl = ApplicationData.sharedInstance().webAuSignInUrl()
                    startActivity(AuWebContentActivity.newIntent(this, title,
                            signInUrl,
                            auIdVersion, torisetsuVersion, mergeMode))
                    finish()
                } else if(nextActivity == NextActivity.LINK) {
                    val title = applicationContext.resources.getString(R.string.au_link_title)
                    val linkUrl = ApplicationData.sharedInstance().webAuLinkUrl()
                    startActivity(AuWebContentActivity.newIntent(this, title,
                            linkUrl,
                            auIdVersion, torisetsuVersion, mergeMode))
                    finish()
                } else {
                    // 利用規約のアップデート の場合
                    agreeWithTermsOfUse(KEY_AU_TERMS_OF_USE_VERSION)
                    agreeWithTermsOfUse(KEY_TORISETSU_TERMS_OF_USE_VERSION)
                }
            }
            else {
                run {
                    val alert = AlertDialogFragment()
                    alert.showMessageWithCloseButton(this, resources.getString(R.string.au_require_accept))
                }
            }
        }
    }

    fun onCloseClicked(v: View) {
        finish()
    }

    fun loadTermsOfUse(key: String, view: TextView) {
        // The key must be one of the two URL keys set in onCreate, otherwise this throws.
        val url = termsOfUseUrl[key]!!
        NetworkManager.getRequestWithURL(url, NetworkManager.Payload()) { response ->
            // responseの処理
            if (response.ok()) {
                val resultJson = response.getResultAsJson()
                if (resultJson != null) {
                    val body = resultJson.getStringOrBlank("body")
                    // A content_type of "html" renders the body as formatted text; any other value
                    // shows it as plain text.
                    view.text = if (resultJson.getStringOrNull("content_type") == "html")
                        Html.fromHtml(body)
                    else
                        body
                    // Makes links in the rendered terms clickable.
                    view.movementMethod = LinkMovementMethod.getInstance()

                    val versionString = resultJson.getStringOrNull("version")
                    // If the response has no version, the key stays absent and the accept check
                    // can never pass.
                    versionString?.let { termsOfUseVersion[key] = it }

                    doneButton!!.isEnabled = true
                }
            } else {
                // show error
                fun onDismiss () {
                    finish() // finish activity on dismiss
                }
                AlertDialogFragment.showErrorDialog(supportFragmentManager,
                        resources.getString(R.string.dialog_title_error),
                        response.getError(), { onDismiss() })
            }
        }
    }

    /**
     * Does nothing when no version was recorded for the key. The key is removed in the callback
     * whatever the response says, so with two loaded versions the first response leaves one entry
     * and the second leaves zero, which finishes the activity.
     */
    private fun agreeWithTermsOfUse(termsOfUseKey: String) {
        val versionString = termsOfUseVersion[termsOfUseKey]
        if (versionString != null) {
            val payload = NetworkManager.Payload()
            payload.put("terms_of_use_version", versionString)
            val url = termsOfUseUrl[termsOfUseKey]!!
            NetworkManager.postRequestWithURL(url, payload) { response ->
                // responseの処理(省略)
                termsOfUseVersion.remove(termsOfUseKey)
                if (termsOfUseVersion.size == 0) {
                    // もし全部の利用規約を処理し終わったなら
                    finish()
                }
            }
        }
    }

    fun onAccept(v: View) {
        // Each tap flips the state, and the check image and done button colours follow it.
        mAccepted = !mAccepted
        findViewById<ImageView>(R.id.acceptCheckImageView).setImageResource(if (mAccepted) R.drawable.common_check_button_highlight_terms else R.drawable.common_check_button_terms)
        findViewById<TextView>(R.id.doneButton).setBackgroundColor(if (mAccepted) resources.getColor(R.color.au_linkage_termsofuse_button) else Color.WHITE)
        findViewById<TextView>(R.id.doneButton).setTextColor(if (mAccepted) Color.WHITE else Color.DKGRAY)
    }

    /**
     * Assigned in onCreate before any listener or load callback uses it.
     */
    private var doneButton: TextView? = null
}
