/*
 * Runs one MyTokyoGas account operation (sign-in, link, update or unlink) that is chosen by the
 * launching intent, with no real screen of its own. The companion factories put the action, auth
 * key, terms version and merge mode into intent extras, and onCreate reads them back and sends
 * control to the matching private method. Each method first checks, through modeError and, for all
 * but update, hasPendingUpdate, that the current account state fits the action. It then calls the
 * server through APICommunicator or NetworkManager, shows AlertDialogFragment dialogs for
 * progress, confirmation and errors, and ends by reopening TopActivity.
 */
package com.evvaren.instructionmanualapp.mytokyogas

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button

import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.util.EventTracker

class MyTokyoGasAuthActivity : EventTracker.GATrackingAppCompatActivity() {
    /**
     * str is the value stored in the intent extra, and toAction matches it back to a constant.
     */
    enum class Action(val str: String) {
        SIGNIN("signin"),
        LINK("link"),
        UPDATE("update"),
        UNLINK("unlink")
    }

    /**
     * Travels as a Serializable extra and is read only by signIn, which turns YES into "merge" and
     * NO into "delete".
     */
    enum class MergeStatus {
        YES, NO
    }

    /**
     * Set in onCreate before any action method runs, so signIn can read it safely.
     */
    private lateinit var merge : MergeStatus
    private fun toAction(str: String): Action {
        // A string that matches no constant, such as "foo", falls back to SIGNIN rather than
        // failing.
        return Action.values().find{ str == it.str } ?: Action.SIGNIN
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra must be present, because the !! throws if it is missing; newIntent always
        // writes it.
        val action = toAction(intent.getStringExtra(EXTRA_ACTION)!!)
        val version = intent.getStringExtra(EXTRA_TERMS_OF_USE_VERSION)
        val authInfoKey = intent.getStringExtra(EXTRA_AUTH_INFO_KEY)
        // newIntent always writes this extra with a default of YES, so intents for link, update
        // and unlink carry YES.
        merge = intent.getSerializableExtra(EXTRA_MERGE_MODE) as MergeStatus

        // The state check runs before any layout is set; on a mismatch, modeError has already
        // shown its dialog, so onCreate only returns.
        if (modeError(action)) {
            return
        }

        // The confirmButton lookups in the action methods use safe calls, so a view that isn't
        // found is simply skipped.
        setContentView(R.layout.activity_mytokyogas_auth_blank)

        when (action) {
            Action.SIGNIN -> {
                signIn(authInfoKey, version)
            }
            Action.LINK -> {
                link(false, authInfoKey, version)
            }
            Action.UPDATE -> {
                update(authInfoKey)
            }
            Action.UNLINK -> {
                unlink()
            }
        }
    }

    /**
     * Sends the sign-in request, including the optional terms version and the merge choice, and
     * goes to the owned screen on success.
     */
    private fun signIn(authInfoKey: String?, termsOfUseVersion: String?) {
        if (modeError(Action.SIGNIN)) {
            return
        }

        if (hasPendingUpdate()) {
            return
        }

        val button = findViewById<Button>(R.id.confirmButton)
        // Disabled while the request is in flight to block a second submit, and re-enabled in both
        // the success and error callbacks.
        button?.isEnabled = false

        EventTracker.Event.AccountsStartSignIn("mytokyogas").send()
        val url = ApplicationData.sharedInstance().apiMyTokyoGasSignInUrl()
        val payload = basePayload(authInfoKey)
        if (termsOfUseVersion != null) {
            payload.put("terms_of_use_version", termsOfUseVersion)
        }
        payload.put("migrate_action", if (merge == MergeStatus.YES) "merge" else "delete")
        val message = applicationContext.resources.getString(R.string.sign_in_loading_message)
        // The error callback returns false here, as link does for every error other than 11200,
        // where link shows its own dialog and returns true.
        APICommunicator.switchAccountWithURL(url, payload, this, message,
            {
                EventTracker.Event.AccountsSignIn("mytokyogas").send()
                button?.isEnabled = true
                backToOwned()
            },
            { _, _ ->
                button?.isEnabled = true
                false
            }
        )
    }

    /**
     * Public and re-entrant, because the force-mode retry calls it again with forceMode true; each
     * retry repeats the state and pending-update checks.
     */
    fun link(forceMode: Boolean, authInfoKey: String?, termsOfUseVersion: String?) {
        if (modeError(Action.LINK)) {
            return
        }

        if (hasPendingUpdate()) {
            return
        }

        val button = findViewById<Button>(R.id.confirmButton)
        button?.isEnabled = false

        EventTracker.Event.MyTokyoGasSettingsStartLink().send()
        val url = ApplicationData.sharedInstance().apiMyTokyoGasLinkUrl()
        val payload = basePayload(authInfoKey)
        if (termsOfUseVersion != null) {
            payload.put("terms_of_use_version", termsOfUseVersion)
        }
        if (forceMode) {
            // The key is sent only when true, so the first attempt carries no force_mode at all.
            payload.put("force_mode", forceMode)
        }
        val message = resources.getString(R.string.link_loading_message)
        APICommunicator.switchAccountWithURL(url, payload, this, message,
            {
                EventTracker.Event.MyTokyoGasSettingsLink().send()
                button?.isEnabled = true
                backToOwned()
            },
            { error, _ ->
                button?.isEnabled = true

                // For error code 11200, the server's message is shown with OK and Cancel: OK
                // reruns link with forceMode true and closes this dialog, and Cancel finishes the
                // activity.
                if (error.code == 11200) {
                    // On confirmation, retry the link in force mode
                    val alertDialogFragment = AlertDialogFragment()
                    alertDialogFragment.setClickListener { _, buttonId ->
                        if (buttonId == AlertDialogFragment.BUTTON_ID_OK) {
                            link(true, authInfoKey, termsOfUseVersion)
                            alertDialogFragment.dismiss()
                        } else {
                            finish()
                        }
                    }

                    alertDialogFragment.show(
                        supportFragmentManager,
                        resources.getString(R.string.sign_in_dialog_title),
                        error.message,
                        AlertDialogFragment.BUTTON_ID_OK.or(AlertDialogFragment.BUTTON_ID_CANCEL)
                    )

                    true
                } else {
                    false
                }
            }
        )
    }

    /**
     * Posts straight through NetworkManager rather than APICommunicator, so this method handles
     * its own progress and error dialogs.
     */
    private fun update(authInfoKey: String?) {
        if (modeError(Action.UPDATE)) {
            return
        }

        val button = findViewById<Button>(R.id.confirmButton)
        button?.isEnabled = false

        val payload = basePayload(authInfoKey)

        // BUTTON_ID_NONE gives the progress dialog no buttons, and each branch of the response
        // callback dismisses it in code.
        val inProgressFragment = AlertDialogFragment()
        inProgressFragment.show(
            supportFragmentManager,
            resources.getString(R.string.mytokyogas_link_succeeded_title),
            resources.getString(R.string.mytokyogas_link_succeeded_message),
            AlertDialogFragment.BUTTON_ID_NONE
        )

        EventTracker.Event.MyTokyoGasSettingsStartUpdate().send()
        NetworkManager.postRequestWithURL(
            ApplicationData.sharedInstance().apiMyTokyoGasUpdateUrl(),
            payload
        ) { response: NetworkManager.Response ->
                if(response.ok()) {
                    EventTracker.Event.MyTokyoGasSettingsUpdate().send()
                    inProgressFragment.dismiss()
                    button?.isEnabled = true

                    val result = response.resultAsJson
                    // A non-blank message from the result JSON is shown in an OK dialog, and going
                    // to the owned screen waits for OK; with no message the activity moves on at
                    // once.
                    val resultMsg = result?.getStringOrBlank("message")
                    if(resultMsg != null && resultMsg.isNotEmpty()) {
                        val alertDialog = AlertDialogFragment()
                        alertDialog.setClickListener { dialog, which ->
                            if (which == AlertDialogFragment.BUTTON_ID_OK) {
                                dialog.dismiss()
                                backToOwned()
                            }
                        }
                        alertDialog.show(
                            this.supportFragmentManager,
                            resources.getString(R.string.api_communicator_connecting_dialog_title),
                            resultMsg,
                            AlertDialogFragment.BUTTON_ID_OK
                        )
                    } else {
                        backToOwned()
                    }
                } else {
                    inProgressFragment.dismiss()
                    val error = response.error

                    val errorDialog = AlertDialogFragment()
                    // Any button closes the error dialog and re-enables the button, and the
                    // activity stays open instead of navigating away.
                    errorDialog.setClickListener { _, _ ->
                        button?.isEnabled = true
                        errorDialog.dismiss()
                    }

                    // This error's message is shown as web content
                    if(error.code == 11100) {
                        errorDialog.showWeb(
                            this.supportFragmentManager,
                            resources.getString(R.string.mytokyogas_link_succeeded_title),
                            error.message,
                            AlertDialogFragment.BUTTON_ID_OK)
                    } else {
                        errorDialog.show(
                            this.supportFragmentManager,
                            resources.getString(R.string.mytokyogas_link_succeeded_title),
                            error.message,
                            AlertDialogFragment.BUTTON_ID_OK
                        )
                    }
                }
            }
    }

    /**
     * Asks for confirmation before unlinking; OK sends the request, and any other button finishes
     * the activity.
     */
    private fun unlink() {
        if (modeError(Action.UNLINK)) {
            return
        }

        if (hasPendingUpdate()) {
            return
        }

        val alertDialog = AlertDialogFragment()
        alertDialog.show(
            supportFragmentManager,
            resources.getString(R.string.mytokyogas_unlink_title),
            resources.getString(R.string.mytokyogas_unlink_succeeded_message),
            AlertDialogFragment.BUTTON_ID_OK.or(AlertDialogFragment.BUTTON_ID_CANCEL)
        )
        // The listener is attached after show; it dismisses the dialog first and then acts on
        // which button was pressed.
        alertDialog.setClickListener { dialog, which ->
            dialog.dismiss()
            if (which == AlertDialogFragment.BUTTON_ID_OK) {
                EventTracker.Event.MyTokyoGasSettingsStartUnlink().send()
                val url = ApplicationData.sharedInstance().apiMyTokyoGasUnlinkUrl()
                // Unlinking sends an empty payload, with no auth key or terms version.
                val payload = NetworkManager.Payload()
                val message = resources.getString(R.string.account_unlink_or_delete_message)
                APICommunicator.switchAccountWithURL(url, payload, this, message,
                    {
                        EventTracker.Event.MyTokyoGasSettingsUnlink().send()
                        backToOwned()
                    },
                    { errorResponse, _ ->
                        APICommunicator
                            .showErrorDialogWithResponseErrorMessage(this, errorResponse)
                            .setOnDismissListener {
                                finish()
                            }
                        true
                    }
                )
            } else {
                finish()
            }
        }
    }

    /**
     * Returns true when the action doesn't fit the stored state. SIGNIN needs the user signed out,
     * LINK needs no MyTokyoGas auth, and UPDATE and UNLINK need an existing auth. For example,
     * UPDATE with no auth gives false, so the error dialog appears and true is returned.
     */
    private fun modeError(action: Action): Boolean {
        val matchSignedIn = when (action) {
            Action.SIGNIN -> !SettingData.sharedInstance().isSignedIn()
            Action.LINK -> !SettingData.sharedInstance().hasMyTokyoGasAuth()
            Action.UPDATE -> SettingData.sharedInstance().hasMyTokyoGasAuth()
            Action.UNLINK -> SettingData.sharedInstance().hasMyTokyoGasAuth()
        }

        if (matchSignedIn) {
            return false
        }

        val alertDialog = AlertDialogFragment()
        alertDialog.show(
            supportFragmentManager,
            resources.getString(R.string.mytokyogas_auth_mode_error_title),
            resources.getString(R.string.mytokyogas_auth_mode_error_message),
            AlertDialogFragment.BUTTON_ID_OK
        )
        // Only OK leaves, by dismissing the dialog and sending the user back to the top screen.
        alertDialog.setClickListener { _, which ->
            if (which == AlertDialogFragment.BUTTON_ID_OK) {
                alertDialog.dismiss()
                backToTop()
            }
        }
        return true
    }

    /**
     * When the ownership data reports a pending update, shows the pending dialog, whose callback
     * goes back to the top screen, and returns true so the caller stops.
     */
    private fun hasPendingUpdate(): Boolean {
        if (OwnershipDataSet.dataSet().hasPendingUpdate(this)) {
            val alertDialog = AlertDialogFragment()
            alertDialog.showPendingDialog(this) {
                backToTop()
            }
            return true
        }
        return false
    }

    /**
     * A null key is left out of the payload instead of being sent as null.
     */
    private fun basePayload(authInfoKey: String?): NetworkManager.Payload {
        val payload = NetworkManager.Payload()
        if (authInfoKey != null) {
            payload.put("auth_info_key", authInfoKey)
        }
        return payload
    }

    /**
     * Finishes after starting TopActivity, so this screen is removed from the back stack.
     */
    fun backToTop() {
        startActivity(TopActivity.newIntent(this@MyTokyoGasAuthActivity))
        finish()
    }

    /**
     * Same as backToTop, except that the intent asks TopActivity to open the owned view.
     */
    fun backToOwned() {
        startActivity(TopActivity.newIntentToOpenOwned(this@MyTokyoGasAuthActivity))
        finish()
    }

    companion object {
        const val TAG = "MyTokyoGasAuthActivity"

        private const val EXTRA_ACTION = "action"
        private const val EXTRA_TERMS_OF_USE_VERSION = "version"
        private const val EXTRA_AUTH_INFO_KEY = "authInfoKey"
        private const val EXTRA_MERGE_MODE = "mergeMode"

        /**
         * Private, so callers must use the typed factories below; mergeMode defaults to YES for
         * every action except sign-in, which passes its own value.
         */
        private fun newIntent(
            context: Context,
            action: Action,
            authInfoKey: String?,
            termsOfUseVersion: String?,
            mergeMode: MergeStatus = MergeStatus.YES
        ): Intent {
            val intent = Intent(context, MyTokyoGasAuthActivity::class.java)
            intent.putExtra(EXTRA_ACTION, action.str)
            intent.putExtra(EXTRA_AUTH_INFO_KEY, authInfoKey)
            intent.putExtra(EXTRA_TERMS_OF_USE_VERSION, termsOfUseVersion)
            intent.putExtra(EXTRA_MERGE_MODE, mergeMode)
            return intent
        }

        /**
         * The only factory that passes a merge mode, because signIn is the only action that reads
         * it.
         */
        fun newIntentForSignIn(
            context: Context,
            authInfoKey: String,
            termsOfUseVersion: String,
            mergeMode: MergeStatus
        ): Intent {
            return newIntent(context, Action.SIGNIN, authInfoKey, termsOfUseVersion, mergeMode)
        }

        fun newIntentForLink(
            context: Context,
            authInfoKey: String,
            termsOfUseVersion: String
        ): Intent {
            return newIntent(context, Action.LINK, authInfoKey, termsOfUseVersion)
        }

        /**
         * Update needs no terms version, so null is passed and the extra is stored empty.
         */
        fun newIntentForUpdate(context: Context, authInfoKey: String): Intent {
            return newIntent(context, Action.UPDATE, authInfoKey, null)
        }

        /**
         * Unlink carries neither an auth key nor a terms version.
         */
        fun newIntentForUnlink(context: Context): Intent {
            return newIntent(context, Action.UNLINK, null, null)
        }
    }
}
