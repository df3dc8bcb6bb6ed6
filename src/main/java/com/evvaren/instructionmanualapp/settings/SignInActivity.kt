/*
 * Runs the email sign-in screen. It checks that the email and password fields are both filled,
 * then posts them to the sign-in API through APICommunicator.switchAccountWithURL. The caller
 * chooses a MergeStatus through newIntent; it travels as a serializable extra, init reads it, and
 * it decides the migrate_action value sent. The confirm button stays disabled from the moment a
 * submission starts until a callback re-enables it. On success the screen opens the owned view of
 * TopActivity and finishes.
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
import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.util.EventTracker

class SignInActivity : EventTracker.GATrackingAppCompatActivity() {

    private lateinit var mIdEditText: EditText
    private lateinit var mPasswordEditText: EditText
    /**
     * Set only in init from the launch intent, so confirm relies on init having run first.
     */
    private lateinit var merge: MergeStatus

    enum class MergeStatus {
        YES,
        NO
    }

    companion object {
        /**
         * Extra key shared by newIntent, which writes it, and init, which reads it.
         */
        private const val SET_MERGE_MODE = "set_email_mode"

        /**
         * Callers that omit merge get NO, which sends "delete" as the migrate action.
         */
        fun newIntent(context: Context, merge: MergeStatus = MergeStatus.NO): Intent {
            val res = Intent(context, SignInActivity::class.java)
            res.putExtra(SET_MERGE_MODE, merge)
            return res
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        init()
    }

    protected fun init() {
        mIdEditText = findViewById<View>(R.id.idEditText) as EditText
        mPasswordEditText = findViewById<View>(R.id.passwordEditText) as EditText

        // Done on the keyboard goes through the same empty-field check as the confirm button;
        // returning false leaves the event unconsumed.
        mPasswordEditText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onConfirmButton()
            }
            false
        }

        findViewById<View>(R.id.closeButton).setOnClickListener { onCloseClicked() }
        findViewById<View>(R.id.confirmButton).setOnClickListener { onConfirmButton() }
        findViewById<View>(R.id.startPasswordInitTextView).setOnClickListener { onStartPasswordInit() }
        findViewById<View>(R.id.startSignUpTextView).setOnClickListener { onStartSignUp() }

        // A launch without this extra yields null, and the cast to the non-null MergeStatus
        // throws, so start this screen through newIntent.
        merge = intent.getSerializableExtra(SET_MERGE_MODE) as MergeStatus

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        EventTracker.Event.SettingsOpenEmailSignIn().send()
    }

    fun onStartPasswordInit() {
        startActivity(PasswordInitActivity.newIntentForReset(this))
    }

    fun onStartSignUp() {
        startActivity(SignUpActivity.newIntent(this))
    }

    protected fun confirm() {
        val email = mIdEditText.text.toString()
        val password = mPasswordEditText.text.toString()

        val button = findViewById<View>(R.id.confirmButton) as Button
        // Disabled before any work so repeated taps cannot start a second sign-in while one is in
        // progress.
        button.isEnabled = false

        // With an update pending, no sign-in request is sent; the button stays disabled until the
        // dialog callback sends the user to TopActivity.
        if (OwnershipDataSet.dataSet().hasPendingUpdate(this)) {
            val dialog = AlertDialogFragment()
            dialog.showPendingDialog(this, {
                startActivity(TopActivity.newIntent(this))
                button.isEnabled = true
                finish()
            })
            return
        }

        EventTracker.Event.AccountsStartSignIn("email").send()

        APICommunicator.switchAccountWithURL(
                ApplicationData.sharedInstance().apiSignInURL(),
                NetworkManager.Payload().apply {
                    put("email", email)
                    put("password", password)
                    // YES maps to "merge" and NO to "delete".
                    put("migrate_action", when (merge) {
                        MergeStatus.YES -> "merge"
                        else -> "delete"
                    })
                },
                this,
                applicationContext.resources.getString(R.string.sign_in_loading_message),
                {
                    // The success path re-enables the button before moving on, then finishes so
                    // this screen is not left behind TopActivity.
                    EventTracker.Event.AccountsSignIn("email").send()
                    button.isEnabled = true
                    startActivity(TopActivity.newIntentToOpenOwned(this))
                    finish()
                },
                { _, _ ->
                    button.isEnabled = true
                    // Re-enabling the button on failure lets the user correct the input and try
                    // again.
                    false
                }
        )
    }


    fun onCloseClicked() {
        finish()
    }

    fun onConfirmButton() {
        val email = mIdEditText.text.toString()
        val password = mPasswordEditText.text.toString()

        // Only emptiness is checked, so a value of spaces passes and reaches the server.
        if (email.isEmpty() || password.isEmpty()) {
            AlertDialogFragment().let {
                dialog ->

                dialog.setClickListener { alert, id ->
                    when(id) {
                        // OK only closes the dialog and keeps the typed values for correction.
                        AlertDialogFragment.BUTTON_ID_OK -> alert.dismiss()
                    }
                }

                dialog.show(
                        supportFragmentManager,
                        applicationContext.resources.getString(R.string.sign_in_dialog_title),
                        applicationContext.resources.getString(R.string.lack_id_password_message),
                        AlertDialogFragment.BUTTON_ID_OK
                )
            }
            return
        }

        confirm()
    }
}
