/*
 * Runs two related flows on one screen, chosen by the action extra. NEW posts the stored primary
 * email to the set-password request endpoint, and RESET posts an email the user types to the reset
 * endpoint. onCreate reads the extra and adapts the title, email field and confirmation text to
 * the action. It wires the confirm button, and in RESET the keyboard's Done key, to confirm().
 * confirm() rejects an empty email, posts it, and on success replaces the whole layout with a
 * finished screen that closes on tap. An unknown action makes startup throw, so callers should go
 * through newIntentForSet or newIntentForReset.
 */
package com.evvaren.instructionmanualapp.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.util.EventTracker

class PasswordInitActivity : EventTracker.GATrackingAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_init)

        // Action.from throws if the extra is missing or unrecognised, so the activity cannot start
        // without one of the two values.
        val action = Action.from(intent.getStringExtra(EXTRA_ACTION))
        when (action) {

            Action.NEW -> {

                // In NEW the email comes from stored settings rather than typing. It is still
                // written into the hidden field because confirm() reads the address from that
                // field.
                val userId = SettingData.sharedInstance().getPrimaryEmail()

                val titleLabel = findViewById<View>(R.id.titleLabel) as TextView
                titleLabel.setText(R.string.password_set_title)

                val userIdEdit = findViewById<View>(R.id.mailAddress) as EditText
                userIdEdit.setText(userId)
                userIdEdit.isEnabled = false
                userIdEdit.visibility = View.GONE        // 非表示

                // 確認メッセージの文言をセット
                val confirmTextFormat = getString(R.string.password_set_confirm_message)
                val confirmText = findViewById<View>(R.id.confirmText) as TextView
                // Fills the placeholder in the confirm message with the stored address.
                confirmText.text = String.format(confirmTextFormat, userId)
            }
            Action.RESET -> {

                val titleLabel = findViewById<View>(R.id.titleLabel) as TextView
                titleLabel.setText(R.string.password_reset_title)

                // Only RESET lets the user type an address, so only here does Done submit.
                // Returning false keeps the default Done handling.
                val confirmUserId = findViewById<View>(R.id.mailAddress) as EditText
                confirmUserId.setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        confirm(action)
                    }
                    false
                }
                val userIdEdit = findViewById<View>(R.id.mailAddress) as EditText
                userIdEdit.setHint(R.string.password_reset_mail_address)

                val confirmText = findViewById<View>(R.id.confirmText) as TextView
                confirmText.setText(R.string.password_reset_confirm_message)

                // The keyboard is raised only in RESET, where the email field is visible.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            }
        }

        val button = findViewById<View>(R.id.confirmButton) as Button
        button.setOnClickListener {
            confirm(action)
        }

        // Sends one screen-open event per action, after the views are set up.
        when (action) {
            Action.NEW -> {
                EventTracker.Event.SettingsOpenSetPassword().send()
            }
            Action.RESET -> {
                EventTracker.Event.SettingsOpenResetPassword().send()
            }
        }
    }

    private fun confirm(action: Action) {

        // Callback確定後にOKボタンを有効にする。多重押下を防ぐ
        val button = findViewById<View>(R.id.confirmButton) as Button
        button.isEnabled = false

        // 入力完了したらキーボードを閉じる
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(findViewById<View>(R.id.mailAddress).windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

        val userIdEdit = findViewById<View>(R.id.mailAddress) as TextView

        // IDが未入力の場合は処理しない
        val userId = userIdEdit.text?.toString() ?: ""
        // Unlike the change-password screen, an empty ID re-enables the button at once rather than
        // waiting for the dialog's OK.
        if (userId.isEmpty()) {
            val dialogFragment = AlertDialogFragment()
            val message = applicationContext.resources.getString(R.string.lack_id_message)
            dialogFragment.showMessageWithCloseButton(this, message)

            button.isEnabled = true
            return
        }

        // Only the email is sent; the action picks the endpoint, not the payload.
        val payload = NetworkManager.Payload()
        payload.put("email", userId)

        val url = when (action) {
            Action.NEW -> {
                ApplicationData.sharedInstance().apiSetPasswordRequest()
            }
            Action.RESET -> {
                ApplicationData.sharedInstance().apiResetPasswordRequest()
            }
        }

        NetworkManager.postRequestWithURL(url, payload) { response->

            if (response.ok()) {

                // Success swaps in a second layout, which replaces every view of the first one,
                // including the disabled confirm button. The title is set again because the new
                // layout has its own titleLabel.
                setContentView(R.layout.activity_password_init_second)

                val titleLabel = findViewById<View>(R.id.titleLabel) as TextView
                when (action) {
                    Action.NEW -> {
                        titleLabel.setText(R.string.password_set_title)
                    }
                    Action.RESET -> {
                        titleLabel.setText(R.string.password_reset_title)
                    }
                }

                val initPasswordSecondText = findViewById<View>(R.id.initPasswordSecondText) as TextView
                val textId = when (action) {
                    Action.NEW -> {
                        R.string.password_set_finished_message
                    }
                    Action.RESET -> {
                        R.string.password_reset_finished_message
                    }
                }
                // getString formats the address into the finished message. For example, the email
                // typed during RESET appears in the text confirming that the request was sent.
                initPasswordSecondText.text = applicationContext.resources.getString(textId, userId)

                val linearLayout = findViewById<View>(R.id.linearLayout)
                // A tap anywhere on the finished screen's linearLayout closes the activity.
                linearLayout.setOnClickListener { finish() }

                when (action) {
                    Action.NEW -> {
                        EventTracker.Event.AccountsRequestSetPassword().send()
                    }
                    Action.RESET -> {
                        EventTracker.Event.AccountsRequestResetPassword().send()
                    }
                }
            } else {
                val title = resources.getString(R.string.account_setting_error_dialog)
                // On failure the first layout is still showing. The button comes back when the
                // error dialog's callback runs, so the user can correct the address and retry.
                AlertDialogFragment.showErrorDialog(supportFragmentManager, title, response.error) {
                    button.isEnabled = true
                }
            }
        }
    }

    /**
     * Closes the screen without sending anything; the View argument is unused.
     */
    fun onCloseClicked(v: View) {
        finish()
    }

    /**
     * Each constant carries the string stored in the intent extra, and from() maps that string
     * back to the constant.
     */
    enum class Action(val str: String) {
        NEW("new"),
        RESET("reset"),
        ;

        companion object {
            /**
             * Checks each value's str in turn. A null or any other string, for example "delete",
             * falls through to the throw.
             */
            fun from(str: String?): Action {
                for (elem in values()) {
                    if (elem.str == str) {
                        return elem
                    }
                }
                throw Exception()
            }
        }
    }

    companion object {

        /**
         * Private key for the action extra, so only the builders below write it.
         */
        private const val EXTRA_ACTION = "action"

        /**
         * Private so callers pick the action through the two named builders, which keeps the extra
         * to a value from() accepts.
         */
        private fun newIntent(context: Context, action: Action): Intent {
            val intent = Intent(context, PasswordInitActivity::class.java)
            intent.putExtra(EXTRA_ACTION, action.str)
            return intent
        }

        fun newIntentForSet(context: Context): Intent {
            return newIntent(context, Action.NEW)
        }

        fun newIntentForReset(context: Context): Intent {
            return newIntent(context, Action.RESET)
        }
    }
}
