/*
 * Collects an email address and posts it to one of two server endpoints, chosen by a boolean
 * intent extra that newIntent sets. The same extra also sets the title, the button label and
 * whether the account unlink/delete link is visible. confirm() checks the input, disables the
 * button against repeated taps and sends the request. On success it replaces the whole layout with
 * a sent-email notice that closes the screen when tapped; on failure it shows an error dialog that
 * re-enables the button. onAccountDelete runs two confirmation dialogs before calling the delete
 * endpoint and opening TopActivity.
 */
package com.evvaren.instructionmanualapp.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.productcontent.WebContentActivity
import com.evvaren.instructionmanualapp.util.EventTracker

class SignUpActivity : EventTracker.GATrackingAppCompatActivity() {
    companion object {
        private const val SET_EMAIL_MODE = "set_email_mode"

        /**
         * Leaving the flag at its default of false selects the sign-up endpoint and the plain send
         * label; true selects the set-email endpoint, the registration labels and the unlink link.
         */
        fun newIntent(context: Context, emailRegistrationMode: Boolean = false): Intent {
            val intent = Intent(context, SignUpActivity::class.java)
            intent.putExtra(SET_EMAIL_MODE, emailRegistrationMode)
            return intent
        }
    }

    /**
     * Assigned in onCreate before any listener can fire, so confirm() can read it without a null
     * check.
     */
    private lateinit var mIdEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sign_up)

        mIdEditText = findViewById(R.id.idEditText)
        // Returning false leaves the action unconsumed, so the keyboard's default Done handling
        // still runs after confirm().
        mIdEditText.setOnEditorActionListener { _, i, _ ->
            if (i == EditorInfo.IME_ACTION_DONE) {
                confirm()
            }
            false
        }

        val confirmButton = findViewById<Button>(R.id.confirmButton)
        confirmButton.setOnClickListener { confirm() }

        // ログイン時には表示しない
        val accountUnlinkOrDeleteTextView = findViewById<View>(R.id.accountUnlinkOrDeleteTextView)
        // Hidden first, then shown again below only when the activity is in email-registration
        // mode.
        accountUnlinkOrDeleteTextView.visibility = View.GONE

        // 新規登録時は「新規メールアドレス登録」という表示
        val isEmailRegistrationMode = intent.getBooleanExtra(SET_EMAIL_MODE, false)
        if (isEmailRegistrationMode) {
            val titleLabel = findViewById<TextView>(R.id.titleLabel)
            titleLabel.text = resources.getString(R.string.set_mail_address_title)
            confirmButton.text = resources.getString(R.string.set_mail_address_button)

            // 登録時のみ表示する
            accountUnlinkOrDeleteTextView.visibility = View.VISIBLE
        } else {
            // Outside registration mode the title stays as the layout defines it, and only the
            // button label changes.
            confirmButton.text = resources.getString(R.string.button_send)
        }

        // キーボードの自動表示を有効化
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        EventTracker.Event.SettingsOpenEmailSignUp().send()
    }

    private fun confirm() {
        // Looked up again on each call rather than stored in a field; the lambdas below capture
        // this reference.
        val confirmButton = findViewById<Button>(R.id.confirmButton)
        // このボタンの処理では画面の切り替えがあるため、
        // confirm()ブロック内で明示的にボタンをOFFにして通信時に複数回押されないようにする
        confirmButton.isEnabled = false

        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(mIdEditText.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        // A null text and an empty text both produce an empty string, and both lead to the
        // missing-ID dialog.
        val idText = if (mIdEditText.text != null) {
            mIdEditText.text.toString()
        } else {
            ""
        }

        // Only an empty string is rejected here; spaces or a malformed address are sent to the
        // server unchanged.
        if (idText.isEmpty()) {
            val dialog = AlertDialogFragment()
            val message = this.applicationContext.resources.getString(R.string.lack_id_message)

            dialog.showMessageWithCloseButton(this, message)

            // ここでボタンを明示的に使用可能にしておく
            confirmButton.isEnabled = true
            // Returns before any request is made, so a missing ID sends no network traffic and no
            // start event.
            return
        }

        val payload = NetworkManager.Payload()
        payload.put("email", idText)

        // 新規登録時と変更時で登録先URLが変わる
        var urlString = ApplicationData.sharedInstance().apiSignUpRequest()
        // The extra is read again here rather than kept from onCreate; true swaps in the set-email
        // URL, and false keeps the sign-up URL.
        val isSetMailAddressMode = intent.getBooleanExtra(SET_EMAIL_MODE, false)
        if (isSetMailAddressMode) {
            urlString = ApplicationData.sharedInstance().apiSetEmailRequest()
        }

        EventTracker.Event.AccountsStartSignUp("email").send()

        // The request carries a single "email" field; the handler chooses between a success layout
        // and an error dialog based on response.ok().
        NetworkManager.postRequestWithURL(urlString, payload, completionHandler = { response ->
            if (response.ok()){
                EventTracker.Event.AccountsRequestSignUp().send()

                // 画面遷移
                setContentView(R.layout.settings_account_notification_of_sending_email)
                // Once setContentView has run, the ID field and the confirm button are no longer
                // on screen. The message format receives the entered address as its argument, for
                // example the address someone typed.
                val isSetMailAddressMode = intent.getBooleanExtra(SET_EMAIL_MODE, false)
                val messageStringId = if (isSetMailAddressMode) R.string.set_mail_finished_message else R.string.sign_up_finished_message
                val message = applicationContext.resources
                        .getString(messageStringId, idText)
                val linearLayoutTextView = findViewById<TextView>(R.id.sending_email_message)
                linearLayoutTextView.text = message

                val linearLayout = findViewById<View>(R.id.linearLayout)
                // Tapping anywhere in the notice layout closes the activity, which ends the flow.
                linearLayout.setOnClickListener {
                    // ここでボタンを明示的に使用可能にしておく
                    confirmButton.isEnabled = true

                    finish()
                }
            } else {
                val title = resources.getString(R.string.account_setting_error_dialog)

                // Re-enabling the button in the dismiss callback lets the user correct the address
                // and try again on the same screen.
                AlertDialogFragment.showErrorDialog(supportFragmentManager, title, response.error) {
                    // ここでボタンを明示的に使用可能にしておく
                    confirmButton.isEnabled = true
                }
            }
        })
    }

    fun onCloseClicked(v: View) {
        finish()
    }

    fun onAntiSpamPage(v: View) {
        EventTracker.Event.SettingsOpenAntiSpam().send()
        // Opens the anti-spam page inside the app's own web content screen, with a localized
        // title, instead of an external browser.
        val url = Uri.parse(ApplicationData.sharedInstance().antiSpamURL())
        val title = applicationContext.resources.getString(R.string.settings_anti_spam)
        startActivity(WebContentActivity.newIntent(applicationContext, url, title))
    }

    // 連携解除ボタン押下
    fun onAccountDelete(v: View) {
        // Deletion needs two OK presses in a row; Cancel in either dialog stops the flow with no
        // request.
        EventTracker.Event.SettingsDeleteAccountConfirmation().send()
        val alertDialogFragment = AlertDialogFragment()
        alertDialogFragment.setAcceptButtonLabel(resources.getString(R.string.account_unlink_or_delete_ok_button))
        alertDialogFragment.show(
                supportFragmentManager,
                resources.getString(R.string.require_mail_address_registration_title),
                resources.getString(R.string.account_unlink_or_delete_dialog_message_1),
                AlertDialogFragment.BUTTON_ID_CANCEL or AlertDialogFragment.BUTTON_ID_OK
        )
        // The listener is attached after show(); each dialog dismisses itself first and then acts
        // only on BUTTON_ID_OK.
        alertDialogFragment.setClickListener { alertDialog: AlertDialogFragment, buttonId: Int ->
            alertDialogFragment.dismiss()
            if (buttonId == AlertDialogFragment.BUTTON_ID_OK){
                // 連携解除の確認ダイアログで「OK」押下時案内表示
                val newAlertDialog = AlertDialogFragment()
                newAlertDialog.setAcceptButtonLabel(resources.getString(R.string.account_unlink_or_delete_ok_button))
                newAlertDialog.show(
                        supportFragmentManager,
                        resources.getString(R.string.require_mail_address_registration_title),
                        resources.getString(R.string.account_unlink_or_delete_dialog_message_2),
                        AlertDialogFragment.BUTTON_ID_CANCEL or AlertDialogFragment.BUTTON_ID_OK
                )
                newAlertDialog.setClickListener { newDialogAlert, newDialogButtonId ->
                    newAlertDialog.dismiss()
                    // 連携解除の案内ダイアログで「OK」押下時連携解除する
                    if(newDialogButtonId == AlertDialogFragment.BUTTON_ID_OK){
                        EventTracker.Event.AccountsDeleteAccount().send()
                        // Despite its name, this value holds the delete-account URL, and the
                        // payload sent with it is empty.
                        val signUpUrl = ApplicationData.sharedInstance().apiDeleteAccountUrl()
                        val payload = NetworkManager.Payload()
                        // The trailing block, passed as the completion of switchAccountWithURL,
                        // opens TopActivity through newIntentToOpenOwned and finishes this screen.
                        APICommunicator.switchAccountWithURL(signUpUrl, payload, this, applicationContext.resources.getString(R.string.account_unlink_or_delete_message)) {
                            startActivity(TopActivity.newIntentToOpenOwned(this))
                            finish()
                        }
                    }
                }
            }
        }
    }
}
