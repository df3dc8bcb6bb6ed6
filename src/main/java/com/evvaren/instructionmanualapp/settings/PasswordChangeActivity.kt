/*
 * Lets a user change their password. onCreate binds the three password fields and wires both the
 * confirm button and the keyboard's Done key on the last field to confirm(). confirm() disables
 * the button and checks locally that no field is empty and that both new entries match. If they
 * pass, it posts the old and new passwords to the change-password endpoint. Every outcome ends in
 * a dialog, and the button stays disabled until that dialog's callback re-enables it. After a
 * success, the dialog's OK button also closes the activity.
 */
package com.evvaren.instructionmanualapp.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.util.EventTracker

class PasswordChangeActivity : EventTracker.GATrackingAppCompatActivity() {

    /**
     * Bound once in onCreate; confirm() reads these fields, so it must not run before onCreate has
     * set them.
     */
    private lateinit var mOldPassword: EditText
    private lateinit var mNewPassword: EditText
    private lateinit var mConfirmNewPassword: EditText

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_change)

        mOldPassword = findViewById<View>(R.id.oldPassword) as EditText
        mNewPassword = findViewById<View>(R.id.newPassword) as EditText
        mConfirmNewPassword = findViewById<View>(R.id.confirmNewPassword) as EditText

        // Pressing Done in the confirmation field submits just like the button. Returning false
        // leaves the event unconsumed, so the editor's default Done handling still runs.
        mConfirmNewPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                confirm()
            }
            false
        }

        val button = findViewById<View>(R.id.confirmButton) as Button
        button.setOnClickListener {
            confirm()
        }

        // Asks for the soft keyboard to be shown when the window gains focus, so the user can type
        // at once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        EventTracker.Event.SettingsOpenChangePassword().send()
    }

    private fun confirm() {

        val oldPassword = mOldPassword.text.toString()
        val newPassword = mNewPassword.text.toString()
        val confirmNewPassword = mConfirmNewPassword.text.toString()

        // Prepare for opening AlertDialog
        val callerActivity = this
        // The button is disabled before any check, so every path below has to re-enable it. The
        // validation dialogs do this on OK, and the network callbacks do it on OK or when the
        // error dialog closes.
        val button = findViewById<View>(R.id.confirmButton) as Button
        button.isEnabled = false

        // Any empty field stops here. For example, a filled old password with a blank confirmation
        // shows password_change_missing and sends nothing.
        if (oldPassword.isEmpty() || newPassword.isEmpty() || confirmNewPassword.isEmpty()) {
            showAlertDialogFailedPasswordChange(this, button, R.string.password_change_missing)
            return
        }

        // This runs after the empty check, so the mismatch message only appears when all three
        // fields hold text.
        if (newPassword != confirmNewPassword) {
            showAlertDialogFailedPasswordChange(this, button, R.string.password_change_mismatch)
            return
        }

        // Only the old and new passwords are sent; the confirmation entry never leaves the device.
        val payload = NetworkManager.Payload()
        payload.put("old_password", oldPassword)
        payload.put("new_password", newPassword)

        val url = ApplicationData.sharedInstance().apiChangePassword()

        // Post data
        NetworkManager.postRequestWithURL(url, payload) { response->

            if (response.ok()) {

                // On success the OK button re-enables the button, dismisses the dialog and
                // finishes the activity through callerActivity, which was captured before this
                // callback.
                val dialogFragment = AlertDialogFragment()
                dialogFragment.setClickListener { fragment, buttonId ->
                    when (buttonId) {

                        AlertDialogFragment.BUTTON_ID_OK -> {
                            button.isEnabled = true
                            fragment.dismiss()
                            callerActivity.finish()
                        }
                    }
                }
                val title = applicationContext.resources.getString(R.string.password_change_dialog_title)
                val message = applicationContext.resources.getString(R.string.password_change_success_message)
                dialogFragment.show(supportFragmentManager, title, message, AlertDialogFragment.BUTTON_ID_OK)

                EventTracker.Event.AccountsChangePassword().send()

            } else {
                val title = resources.getString(R.string.account_setting_error_dialog)
                // On failure the server's error is shown and the activity stays open for a retry.
                // The button comes back only when the error dialog's callback runs.
                AlertDialogFragment.showErrorDialog(supportFragmentManager, title, response.error) {
                    button.isEnabled = true
                }
            }
        }
    }

    /**
     * Shared by both validation failures. It shows the given message under the password-change
     * title and re-enables the passed button only when OK is pressed, leaving the typed fields
     * untouched.
     */
    private fun showAlertDialogFailedPasswordChange(activity: PasswordChangeActivity, button: Button, message: Int) {

        val dialogFragment = AlertDialogFragment()

        dialogFragment.setClickListener { fragment, buttonId ->
            when (buttonId) {
                AlertDialogFragment.BUTTON_ID_OK -> {
                    button.isEnabled = true
                    fragment.dismiss()
                }
            }
        }
        val title = activity.applicationContext.resources.getString(R.string.password_change_dialog_title)
        val messageStr = activity.applicationContext.resources.getString(message)
        dialogFragment.show(activity.supportFragmentManager, title, messageStr, AlertDialogFragment.BUTTON_ID_OK)
    }

    /**
     * Closes the screen without sending anything; the View argument is unused.
     */
    fun onCloseClicked(v: View) {
        finish()
    }

    companion object {

        /**
         * Builds a plain explicit intent, since this screen reads no extras.
         */
        fun newIntent(context: Context): Intent {

            return Intent(context, PasswordChangeActivity::class.java)
        }
    }
}
