/*
 * Lets the user change the account email by entering a new address, the same address again, and
 * the current password. confirm() disables the submit button and checks the input locally first:
 * every field must be filled and the two addresses must match. Each failed check shows a dialog
 * and re-enables the button. Valid input is posted to the change-email API. On success the whole
 * content view is swapped for a "mail sent" notice that closes the screen when tapped; on failure
 * an error dialog appears. onResume refreshes the displayed current address from SettingData.
 */
package com.evvaren.instructionmanualapp.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.util.EventTracker

class AddressChangeActivity : EventTracker.GATrackingAppCompatActivity() {

    /**
     * Assigned in onCreate. confirm() reads them, so it must not run before onCreate.
     */
    internal lateinit var mAddress : EditText
    internal lateinit var mConfirmAddress : EditText
    internal lateinit var mPassword : EditText

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, AddressChangeActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_change)

        mAddress = findViewById<View>(R.id.mailAddress) as EditText

        mConfirmAddress = findViewById<View>(R.id.confirmMailAddress) as EditText

        mPassword = findViewById<View>(R.id.password) as EditText
        // Pressing Done on the keyboard submits the same way as the button. Returning false leaves
        // the event unconsumed, so default editor handling still applies.
        mPassword.setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                confirm()
            }
            return@setOnEditorActionListener false
        }

        val confirmButton = findViewById<View>(R.id.confirmButton) as Button
        confirmButton.setOnClickListener { confirm() }

        // Asks for the soft keyboard to be shown when the form opens.
        val info = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        window.setSoftInputMode(info)
        EventTracker.Event.SettingsOpenChangeEmail().send()
    }

    override fun onResume() {
        super.onResume()

        // Read in onResume rather than onCreate, so the label reflects the stored address each
        // time the screen comes back.
        val currentMailAddress = findViewById<TextView>(R.id.currentMailAddress)
        currentMailAddress.text = SettingData.sharedInstance().getPrimaryEmail()
    }

    private fun confirm() {
        // Disabled for the duration of a submit so repeated taps or Done presses can't send
        // duplicate requests. Every exit path below re-enables it.
        val confirmButton = findViewById<View>(R.id.confirmButton) as Button
        confirmButton.isEnabled = false

        // A null text becomes an empty string, so it is caught by the emptiness check.
        val address = mAddress.text?.toString() ?: ""
        val confirmAddress = mConfirmAddress.text?.toString() ?: ""
        val password = mPassword.text?.toString() ?: ""

        if (address.isEmpty() || confirmAddress.isEmpty() || password.isEmpty()) {
            val dialog = AlertDialogFragment()
            dialog.showMessageWithCloseButton(
                this,
                applicationContext.resources.getString(R.string.lack_id_confirmid_password_message)
            )

            confirmButton.isEnabled = true
            return
        }

        if (address != confirmAddress) {
            val dialog = AlertDialogFragment()
            dialog.setClickListener { dialog, buttonId ->
                if (buttonId == AlertDialogFragment.BUTTON_ID_OK) {
                    dialog.dismiss()
                }
            }
            val title = applicationContext.resources.getString(R.string.item_change_mail_address)
            dialog.show(
                supportFragmentManager,
                title,
                applicationContext.resources.getString(R.string.address_change_not_correct_confim_pass),
                AlertDialogFragment.BUTTON_ID_OK
            )

            confirmButton.isEnabled = true
            return
        }

        val payload = NetworkManager.Payload()
        payload.put("email", address)
        payload.put("password", password)
        // Only the new address and the password are sent. The result is handled in the callback
        // below.
        NetworkManager.postRequestWithURL(
            ApplicationData.sharedInstance().apiChangeEmailRequest(),
            payload
        ) { response ->
            if (response.ok()) {
                // Replaces the entire layout, so the form views are no longer shown. confirmButton
                // still refers to the old button captured before the swap.
                setContentView(R.layout.settings_account_notification_of_sending_email)
                val linearLayout = findViewById<View>(R.id.linearLayout)
                linearLayout.setOnClickListener { _: View? -> confirmButton.isEnabled = true ; finish() }
                val sendingEmailMessage = findViewById<TextView>(R.id.sending_email_message)
                sendingEmailMessage.text = getString(R.string.address_change_request_complete_message, address)
                val titleLabel = findViewById<TextView>(R.id.titleLabel)
                titleLabel.text = getString(R.string.item_change_mail_address)

                EventTracker.Event.AccountsRequestChangeEmail().send()
                // Leaves the callback so the error dialog below is skipped on success.
                return@postRequestWithURL
            }

            val title = resources.getString(R.string.account_setting_error_dialog)
            // Shows the response's error text and passes a block that re-enables the button, so
            // the user can correct the input and retry.
            AlertDialogFragment.showErrorDialog(
                supportFragmentManager, title, response.error
            ) {
                confirmButton.isEnabled = true
            }
        }
    }

    /**
     * Public, with a View parameter, matching the form used for XML onClick handlers. It closes
     * the screen without sending anything.
     */
    fun onCloseClicked(v: View) {
        finish()
    }

}
