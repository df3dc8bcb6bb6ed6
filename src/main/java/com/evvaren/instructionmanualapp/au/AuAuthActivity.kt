/*
 * Runs one of three account operations chosen by the launching intent: signing in, linking or
 * unlinking an "au" account, each through APICommunicator.switchAccountWithURL. Callers build the
 * intent with the companion factories, which all go through newIntent, so every extra that
 * onCreate reads is present. onCreate decodes the extras, stores the merge status in a field that
 * signIn reads later, shows a blank layout and dispatches on the action. Each path logs a start
 * event and calls the API; on success it logs a completion event, opens TopActivity and finishes,
 * while failures show a dialog and finish once it closes.
 */
package com.evvaren.instructionmanualapp.au

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.util.EventTracker

class AuAuthActivity : EventTracker.GATrackingAppCompatActivity() {

    companion object {
        private val EXTRA_ACTION = "action"
        private val EXTRA_AUTH_INFO_KEY = "authInfoKey"
        private val EXTRA_AU_TERMS_OF_USE_VERSION = "termsOfUseVersion"
        private val EXTRA_TORISETSU_TERMS_OF_USE_VERSION = "torisetsuTermsOfUseVersion"
        private val EXTRA_MERGE_STATUS = "mergeStatus"

        /**
         * Writes all five extras on every intent, so onCreate's non-null reads hold for any
         * factory-built intent; mergeStatus defaults to YES, so link and unlink intents carry YES
         * even though only signIn reads it.
         */
        private fun newIntent(
            context: Context,
            action: Action,
            authInfoKey: String,
            auTermsOfUseVersion: String,
            torisetsuTermsOfUseVersion: String,
            mergeStatus: MergeStatus = MergeStatus.YES
        ): Intent {
            val intent = Intent(context, AuAuthActivity::class.java)
            intent.putExtra(EXTRA_ACTION, action.str)
            intent.putExtra(EXTRA_AUTH_INFO_KEY, authInfoKey)
            intent.putExtra(EXTRA_AU_TERMS_OF_USE_VERSION, auTermsOfUseVersion)
            intent.putExtra(EXTRA_TORISETSU_TERMS_OF_USE_VERSION, torisetsuTermsOfUseVersion)
            intent.putExtra(EXTRA_MERGE_STATUS, mergeStatus)
            return intent
        }

        fun newIntentForSignIn(
            context: Context,
            authInfoKey: String,
            auTermsOfUseVersion: String,
            torisetsuTermsOfUseVersion: String,
            mergeStatus: MergeStatus
        ) = newIntent(context, Action.SIGNIN, authInfoKey, auTermsOfUseVersion, torisetsuTermsOfUseVersion, mergeStatus)

        fun newIntentForLink(
            context: Context,
            authInfoKey: String,
            auTermsOfUseVersion: String,
            torisetsuTermsOfUseVersion: String
        ) = newIntent(context, Action.LINK, authInfoKey, auTermsOfUseVersion, torisetsuTermsOfUseVersion)

        /**
         * Empty strings fill the key and version extras only so that onCreate's non-null reads
         * pass; unlink() takes no arguments and never sends them.
         */
        fun newIntentForUnlink(context: Context) =
            newIntent(context, Action.UNLINK, "", "", "")


        /**
         * Sends the fixed text "no version" for both version extras and always merges on sign-in.
         */
        fun newIntentDeprecated(context: Context, action: Action, authInfoKey: String) =
            newIntent(context, action, authInfoKey, "no version", "no version", MergeStatus.YES)
    }

    enum class Action(val str: String) {
        SIGNIN("signin"),
        LINK("link"),
        UNLINK("unlink")
    }

    enum class MergeStatus {
        YES,
        NO
    }

    /**
     * Any string that matches no action's str falls back to SIGNIN, so an extra of "logout" would
     * start a sign-in.
     */
    private fun toAction(str: String) =
        Action.values().find { it.str == str } ?: Action.SIGNIN

    /**
     * Set in onCreate before any action runs; signIn reads it to choose the migrate_action value.
     */
    private lateinit var mergeStatus: MergeStatus

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The !! reads throw on an intent that lacks these extras, which is why intents should
        // come from the companion factories.
        val actionStr = intent.getStringExtra(EXTRA_ACTION)!!
        val action = toAction(actionStr)

        val authInfoKey = intent.getStringExtra(EXTRA_AUTH_INFO_KEY)!!
        val auTermsOfUseVersion = intent.getStringExtra(EXTRA_AU_TERMS_OF_USE_VERSION)!!
        val torisetsuTermsOfUseVersion = intent.getStringExtra(EXTRA_TORISETSU_TERMS_OF_USE_VERSION)!!
        // The enum travels as a Serializable extra and is cast back here; a missing extra fails
        // this cast.
        mergeStatus = intent.getSerializableExtra(EXTRA_MERGE_STATUS) as MergeStatus

        setContentView(R.layout.activity_au_auth_blank)

        when (action) {
            Action.SIGNIN -> signIn(authInfoKey,
                auTermsOfUseVersion,
                torisetsuTermsOfUseVersion)
            Action.LINK -> link(false,
                authInfoKey,
                auTermsOfUseVersion,
                torisetsuTermsOfUseVersion)
            Action.UNLINK -> unlink()
        }
    }

    fun onCloseClicked(v: View) {
        finish()
    }

    private fun signIn(authInfoKey: String, auTermsOfUseVersion: String, torisetsuTermsOfUseVersion: String) {
        val ownership = OwnershipDataSet.dataSet()
        // With a pending ownership update, sign-in is not attempted at all; the dialog's callback
        // sends the user to TopActivity instead.
        if (ownership.hasPendingUpdate(this)) {
            val dialog = AlertDialogFragment()
            dialog.showPendingDialog(this) {
                startActivity(TopActivity.newIntent(this))
                finish()
            }
            return
        }


        EventTracker.Event.AccountsStartSignIn("au").send()

        val communicator = APICommunicator
        val url = ApplicationData.sharedInstance().apiAuSignInUrl()
        val payload = NetworkManager.Payload().apply {
            put("auth_info_key", authInfoKey)
            put("au_terms_of_use_version", auTermsOfUseVersion)
            put("torisetsu_terms_of_use_version", torisetsuTermsOfUseVersion)
            // MergeStatus.YES sends "merge" and NO sends "delete".
            put("migrate_action", if (this@AuAuthActivity.mergeStatus == MergeStatus.YES) "merge" else "delete")
        }
        communicator.switchAccountWithURL(
            url,
            payload,
            this,
            this.applicationContext.resources.getString(R.string.sign_in_loading_message),
            {
                EventTracker.Event.AccountsSignIn("au").send()

                startActivity(TopActivity.newIntentToOpenOwned(this))
                finish()
            },
            { _, _ -> false }
        )
    }

    /**
     * The force_mode field is added only when forceMode is true, so a first attempt leaves it out
     * entirely.
     */
    fun link(forceMode: Boolean, authInfoKey: String, auTermsOfUseVersion: String, torisetsuTermsOfUseVersion: String) {
        EventTracker.Event.AuIdSettingsStartLink().send()

        APICommunicator.switchAccountWithURL(
            ApplicationData.sharedInstance().apiAuLinkUrl(),
            NetworkManager.Payload().apply {
                put("auth_info_key", authInfoKey)
                put("au_terms_of_use_version", auTermsOfUseVersion)
                put("torisetsu_terms_of_use_version", torisetsuTermsOfUseVersion)
                if (forceMode) {
                    put("force_mode", "true")
                }
            },
            this,
            resources.getString(R.string.link_loading_message),
            {
                EventTracker.Event.AuIdSettingsLink().send()

                startActivity(TopActivity.newIntentToOpenOwned(this))
                finish()
            },
            { responseStatus, _ ->
                if (responseStatus.code == 11200) {
                    val dialog = AlertDialogFragment()
                    val title = resources.getString(R.string.sign_in_dialog_title)
                    dialog.show(
                        supportFragmentManager,
                        title,
                        responseStatus.message,
                        AlertDialogFragment.BUTTON_ID_CANCEL or AlertDialogFragment.BUTTON_ID_OK
                    )
                    dialog.setClickListener { _, which ->
                        dialog.dismiss()
                        if (which == AlertDialogFragment.BUTTON_ID_OK) {
                            link(true, authInfoKey, auTermsOfUseVersion, torisetsuTermsOfUseVersion)
                        } else {
                            finish()
                        }
                    }
                } else {
                    // Any other error shows the server's message and closes the activity once that
                    // dialog is dismissed.
                    APICommunicator.showErrorDialogWithResponseErrorMessage(this, responseStatus)
                        .setOnDismissListener { finish() }
                }
                // Every error path here has shown its own dialog before returning true.
                true
            })
    }

    /**
     * Nothing is sent until the user confirms; the unlink request carries an empty payload.
     */
    private fun unlink() {
        val dialog = AlertDialogFragment()
        dialog.show(
            supportFragmentManager,
            resources.getString(R.string.au_unlink_title),
            resources.getString(R.string.au_unlink_message),
            AlertDialogFragment.BUTTON_ID_CANCEL or AlertDialogFragment.BUTTON_ID_OK
        )
        dialog.setClickListener { v, which ->
            dialog.dismiss()
            if (which == AlertDialogFragment.BUTTON_ID_OK) {
                EventTracker.Event.AuIdSettingsStartUnlink().send()

                APICommunicator.switchAccountWithURL(
                    ApplicationData.sharedInstance().apiAuUnlinkUrl(),
                    NetworkManager.Payload(),
                    this,
                    resources.getString(R.string.account_unlink_or_delete_message),
                    {
                        EventTracker.Event.AuIdSettingsUnlink().send()

                        startActivity(TopActivity.newIntentToOpenOwned(this))
                        finish()
                    },
                    { responseStatus, _ ->
                        APICommunicator.showErrorDialogWithResponseErrorMessage(this, responseStatus)
                            .setOnDismissListener { finish() }
                        true
                    })
            } else {
                // Cancelling closes the activity without any API call.
                finish()
            }
        }
    }
}
