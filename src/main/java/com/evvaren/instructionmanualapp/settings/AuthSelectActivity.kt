/*
 * Shows a list of sign-up or sign-in buttons chosen by a Mode and sends each tap to the matching
 * authentication flow. Launch intents carry the mode, the action and an optional session id.
 * onCreate passes any session id to OpenIdConsumerManager.signIn and then calls init. init reads
 * the action, seeds mergeStatus from the mode, wires the fixed controls and calls updateUI, which
 * rebuilds the buttons each time the action is toggled. Every handler except email sign-up goes
 * through confirmAlert, which may ask the user to confirm an ownership merge before passing that
 * choice on.
 */
package com.evvaren.instructionmanualapp.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.au.AuAuthActivity
import com.evvaren.instructionmanualapp.au.AuTermsOfUseActivity
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.mytokyogas.MyTokyoGasAuthActivity
import com.evvaren.instructionmanualapp.mytokyogas.MyTokyoGasTermsOfUseActivity
import com.evvaren.instructionmanualapp.oidc.OpenIdConsumerManager
import com.evvaren.instructionmanualapp.productcontent.WebContentActivity
import com.evvaren.instructionmanualapp.util.EventTracker

class AuthSelectActivity : EventTracker.GATrackingAppCompatActivity() {

    /**
     * backButtonAllowed controls both the hardware back press and the close button's visibility.
     * initialMergeStatus seeds mergeStatus in init. Entries with no arguments get true and YES.
     * The two INITIAL entries pass false and INITIAL.
     */
    enum class Mode(val backButtonAllowed: Boolean = true,
                    val initialMergeStatus: MergeStatus = MergeStatus.YES) {
        INITIAL_SIGN_IN(false, MergeStatus.INITIAL),
        INITIAL_SIGN_IN_DOCOMO_ONLY(false, MergeStatus.INITIAL),
        ALL,
        AUID_ONLY,
        MTG_ONLY,
        DOCOMO_ONLY
    }

    /**
     * INITIAL means the user has made no merge choice. confirmAlert treats it as "skip the
     * dialog", and toBoolean treats it as a merge.
     */
    enum class MergeStatus {
        INITIAL,
        YES,
        NO,
        ;

        /**
         * INITIAL maps to true, so in the initial modes the switch starts checked even though its
         * section is hidden.
         */
        fun toBoolean() =
                when (this) {
                    YES, INITIAL -> true
                    NO ->      false
                }
    }

    enum class Action {
        SIGNUP,
        SIGNIN
    }

    /**
     * The cast throws if the extra is missing or is not a Mode. Because the value is lazy, the
     * intent is read on first use, which is normally in init.
     */
    private val mode: Mode by lazy {
        intent.getSerializableExtra(EXTRA_MODE) as Mode
    }

    /**
     * Assigned in init before updateUI needs it. The toggle link flips it, and each click handler
     * reads it when the tap happens.
     */
    private lateinit var action: Action
    /**
     * Starts from mode.initialMergeStatus and changes to YES or NO only when the user flips the
     * merge switch.
     */
    private lateinit var mergeStatus: MergeStatus

    /**
     * Every constructor inflates sign_in_button into this layout, so R.id.button exists by the
     * time setSignInButton looks it up.
     */
    class SignInButton : LinearLayout {
        constructor(context: Context?) : super(context) {
            LayoutInflater.from(context).inflate(R.layout.sign_in_button, this)
        }
        constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
            LayoutInflater.from(context).inflate(R.layout.sign_in_button, this)
        }
        constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
            LayoutInflater.from(context).inflate(R.layout.sign_in_button, this)
        }

        /**
         * The icon is drawn on the left of the label, and the lambda runs on every click.
         */
        fun setSignInButton(@DrawableRes icon: Int, label: String, onClick: () -> Unit) {
            val button = findViewById<Button>(R.id.button)
            button.text = label
            button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
            button.setOnClickListener {
                onClick()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // getStringExtra returns null when no session id was stored, so signIn runs only for the
        // newIntentForOpenId factories. Its callback opens the owned list and finishes. init still
        // runs in either case.
        intent.getStringExtra(EXTRA_SESSION_ID)?.let {
            OpenIdConsumerManager.signIn(this, it) {
                val intent = TopActivity.newIntentToOpenOwned(this@AuthSelectActivity)
                startActivity(intent)
                finish()
            }
        }

        init()
    }

    /**
     * In the two initial modes, back presses are swallowed, so the user can leave only through a
     * sign-in or startWithoutSigningIn.
     */
    override fun onBackPressed() {
        if (mode.backButtonAllowed) {
            super.onBackPressed()
        }
    }

    /**
     * The label is chosen from action when the button is built, so updateUI must run again
     * whenever action changes.
     */
    private fun addButton(buttonArea: LinearLayout,
                          @DrawableRes icon: Int,
                          signUpText: String,
                          singInText: String,
                          clickListener: () -> Unit) {
        val signInSelectButton = SignInButton(buttonArea.context)
        signInSelectButton.setSignInButton(icon,
                if (action == Action.SIGNUP) signUpText else singInText,
                clickListener)
        buttonArea.addView(signInSelectButton)
    }

    private fun updateUI() {
        val buttonArea = findViewById<LinearLayout>(R.id.buttons)
        // Clearing first keeps repeated updateUI calls from stacking duplicate buttons.
        buttonArea.removeAllViews()
        when (mode) {
            Mode.DOCOMO_ONLY,
            Mode.INITIAL_SIGN_IN_DOCOMO_ONLY -> {
                addButton(buttonArea,
                        R.drawable.sign_in_with_docomo,
                        getString(R.string.sign_up_select_button_docomo),
                        getString(R.string.sign_in_select_button_docomo)) {
                    onClickOpenIdSignIn(OpenIdConsumerManager.Service.DOCOMO)
                }
            }
            Mode.AUID_ONLY -> {
                addButton(buttonArea,
                        R.drawable.sign_in_with_au,
                        getString(R.string.sign_up_select_button_au),
                        getString(R.string.sign_in_select_button_au)) {
                    onClickSignInWithAuId()
                }
            }
            Mode.MTG_ONLY -> {
                addButton(buttonArea,
                        R.drawable.sign_in_with_mytokyogas,
                        getString(R.string.sign_up_select_button_mytokyogas),
                        getString(R.string.sign_in_select_button_mytokyogas)) {
                    onClickSignInWithMyTokyoGasId()
                }
            }
            // These two modes show eight buttons in a fixed order. The only difference between
            // them is in the controls set below and in init.
            Mode.INITIAL_SIGN_IN,
            Mode.ALL -> {
                addButton(buttonArea,
                        R.drawable.sign_in_with_google,
                        getString(R.string.sign_up_select_button_google),
                        getString(R.string.sign_in_select_button_google)) {
                    onClickOpenIdSignIn(OpenIdConsumerManager.Service.GOOGLE)
                }
                addButton(buttonArea,
                        R.drawable.sign_in_with_facebook,
                        getString(R.string.sign_up_select_button_facebook),
                        getString(R.string.sign_in_select_button_facebook)) {
                    onClickOpenIdSignIn(OpenIdConsumerManager.Service.FACEBOOK)
                }
                addButton(buttonArea,
                        R.drawable.sign_in_with_twitter,
                        getString(R.string.sign_up_select_button_twitter),
                        getString(R.string.sign_in_select_button_twitter)) {
                    onClickOpenIdSignIn(OpenIdConsumerManager.Service.TWITTER)
                }
                addButton(buttonArea,
                        R.drawable.sign_in_with_apple,
                        getString(R.string.sign_up_select_button_apple),
                        getString(R.string.sign_in_select_button_apple)) {
                    onClickOpenIdSignIn(OpenIdConsumerManager.Service.APPLE)
                }
                addButton(buttonArea,
                        R.drawable.sign_in_with_mytokyogas,
                        getString(R.string.sign_up_select_button_mytokyogas),
                        getString(R.string.sign_in_select_button_mytokyogas)) {
                    onClickSignInWithMyTokyoGasId()
                }
                addButton(buttonArea,
                        R.drawable.sign_in_with_au,
                        getString(R.string.sign_up_select_button_au),
                        getString(R.string.sign_in_select_button_au)) {
                    onClickSignInWithAuId()
                }
                addButton(buttonArea,
                        R.drawable.sign_in_with_docomo,
                        getString(R.string.sign_up_select_button_docomo),
                        getString(R.string.sign_in_select_button_docomo)) {
                    onClickOpenIdSignIn(OpenIdConsumerManager.Service.DOCOMO)
                }
                addButton(buttonArea,
                        R.drawable.sign_in_with_email,
                        getString(R.string.sign_up_select_button_mail),
                        getString(R.string.sign_in_select_button_mail)) {
                    // The email button branches on action when clicked. Because the toggle
                    // rebuilds the list, this matches the label the user saw.
                    if (action == Action.SIGNUP) {
                        onClickSignUpWithEmail()
                    } else {
                        onClickSignInWithEmail()
                    }
                }
            }
        }

        val isInitialSignIn =
            when (mode) {
                Mode.INITIAL_SIGN_IN,
                Mode.INITIAL_SIGN_IN_DOCOMO_ONLY -> true
                else -> false
            }

        // For example, INITIAL_SIGN_IN with SIGNUP shows the link, INITIAL_SIGN_IN with SIGNIN
        // hides it, and ALL always hides it.
        findViewById<View>(R.id.startWithoutSigningIn).visibility =
            if (isInitialSignIn) {
                if (action == Action.SIGNUP) View.VISIBLE else View.GONE
            } else {
                View.GONE
            }
        findViewById<TextView>(R.id.toggleSignUpSignIn).run {
            visibility = if (isInitialSignIn) View.VISIBLE else View.GONE
            // The text offers the opposite of the current action, such as the switch-to-sign-in
            // message while signing up.
            text = getString(if (action == Action.SIGNUP) R.string.switch_to_sign_in_message else R.string.switch_to_sign_up_message)
        }
    }

    private fun init() {
        setContentView(R.layout.activity_sign_in_select)

        // The cast throws if EXTRA_ACTION is absent. This assignment must happen before updateUI,
        // which reads action.
        action = intent.getSerializableExtra(EXTRA_ACTION) as Action
        // Recomputed on each init. For example, ALL gives YES with the switch checked, and
        // INITIAL_SIGN_IN gives INITIAL.
        mergeStatus = mode.initialMergeStatus

        val title = when (mode) {
            Mode.INITIAL_SIGN_IN,
            Mode.INITIAL_SIGN_IN_DOCOMO_ONLY -> getString(R.string.sign_in_select_title_initial)
            else -> getString(if (action == Action.SIGNUP) R.string.sign_up_select_title else R.string.sign_in_select_title)
        }
        findViewById<TextView>(R.id.titleLabel).text = title

        findViewById<View>(R.id.closeButton).run {
            visibility = if (mode.backButtonAllowed) View.VISIBLE else View.GONE
            setOnClickListener {
                finish()
            }
        }

        // The merge section appears only in non-initial modes during sign-in. For example, ALL
        // with SIGNIN is visible and ALL with SIGNUP is gone.
        findViewById<View>(R.id.mergeSection).visibility =
                when (mode) {
                    Mode.INITIAL_SIGN_IN,
                    Mode.INITIAL_SIGN_IN_DOCOMO_ONLY -> View.GONE
                    else ->
                        if (action == Action.SIGNUP) View.GONE else View.VISIBLE
                }

        // isChecked is set before the listener is attached, so mergeStatus keeps its seeded value,
        // including INITIAL, until the user actually flips the switch.
        findViewById<Switch>(R.id.mergeSwitch).also { switch ->
            switch.isChecked = mergeStatus.toBoolean()
            switch.setOnCheckedChangeListener { _, isChecked ->
                mergeStatus = if (isChecked) MergeStatus.YES else MergeStatus.NO
            }
        }
        // Opens the account help URL in the in-app web screen, titled with the "more" link text.
        findViewById<View>(R.id.mergeAbout).setOnClickListener {
            val url = Uri.parse(ApplicationData.sharedInstance().accountHelpURL())
            val title = applicationContext.resources.getString(R.string.sign_in_select_link_more)
            val intent = WebContentActivity.newIntent(applicationContext, url, title)
            startActivity(intent)
        }

        // Leaving without signing in just closes this screen.
        findViewById<View>(R.id.startWithoutSigningIn).setOnClickListener {
            finish()
        }
        // Only updateUI runs again after the flip. The title and merge-section visibility set
        // earlier in init keep the values computed from the first action.
        findViewById<View>(R.id.toggleSignUpSignIn).setOnClickListener {
            action = if (action == Action.SIGNUP) Action.SIGNIN else Action.SIGNUP
            updateUI()
        }

        updateUI()

        // Sent once for each init, not on each toggle.
        EventTracker.Event.SettingsOpenSignInSelect().send()
    }

    /**
     * The dialog appears only when mergeStatus is YES or NO and the action is SIGNIN. For example,
     * ALL with SIGNIN and the switch off shows it, OK calls onOK(false), and cancel calls nothing.
     * Otherwise onOK(true) runs at once.
     */
    private fun confirmAlert(onOK: (Boolean) -> Unit) {
        if (mergeStatus != MergeStatus.INITIAL && action != Action.SIGNUP) {
            // Captured when the dialog is built, so later switch changes do not alter what OK
            // passes.
            val isMerge = mergeStatus.toBoolean()
            val dialog = AlertDialogFragment()
            dialog.setClickListener { dialog, which ->
                when (which) {
                    AlertDialogFragment.BUTTON_ID_OK -> {
                        dialog.dismiss()
                        onOK(isMerge)
                    }
                    AlertDialogFragment.BUTTON_ID_CANCEL -> {
                        dialog.dismiss()
                    }
                }
            }
            val ownLen = OwnershipDataSet.dataSet().getCount(Ownership.OWNERSHIP_STATUS_OWNED)
            val hasNotOwnLen = OwnershipDataSet.dataSet().getCount(Ownership.OWNERSHIP_STATUS_NOT_OWNED)
            // Items that are neither owned nor not-owned. For example, 10 total minus 4 owned
            // minus 3 not-owned gives 3.
            val notYetLen = OwnershipDataSet.dataSet().countAll - ownLen - hasNotOwnLen
            val confirmMessageId =
                if (isMerge) R.string.sign_in_select_message_check_ownerships_merge
                else R.string.sign_in_select_message_check_ownerships_not_merge
            val res = applicationContext.resources
            // The three counts are formatted into the message in the order owned, not-owned,
            // not-yet. The OR combines the OK and Cancel button flags.
            dialog.show(supportFragmentManager,
                    res.getString(R.string.sign_in_select_dialog_title_confirm),
                    res.getString(confirmMessageId,
                            ownLen, hasNotOwnLen, notYetLen),
                    AlertDialogFragment.BUTTON_ID_OK or AlertDialogFragment.BUTTON_ID_CANCEL)
        } else {
            // During sign-up, or before any merge choice, the flow continues with merge set to
            // true.
            onOK(true)
        }
    }

    /**
     * Opens the terms-of-use screen with SIGNIN as its next step, converting the Boolean merge
     * choice into that screen's own MergeStatus.
     */
    private fun onClickSignInWithMyTokyoGasId() {
        confirmAlert {
            startActivity(
                MyTokyoGasTermsOfUseActivity.newIntent(this,
                        MyTokyoGasTermsOfUseActivity.NextActivity.SIGNIN,
                        if (it) MyTokyoGasAuthActivity.MergeStatus.YES
                        else MyTokyoGasAuthActivity.MergeStatus.NO))
        }
    }

    private fun onClickSignInWithAuId() {
        confirmAlert {
            startActivity(
                AuTermsOfUseActivity.newIntent(this,
                        AuTermsOfUseActivity.NextActivity.SIGNIN,
                        if (it) AuAuthActivity.MergeStatus.YES
                        else AuAuthActivity.MergeStatus.NO))
        }
    }

    /**
     * oidcAction is fixed at click time, but the branch inside the callback reads action again
     * when the agreement result arrives.
     */
    private fun onClickOpenIdSignIn(service: OpenIdConsumerManager.Service) {
        val oidcAction =
            if (action == Action.SIGNIN) OpenIdConsumerManager.Action.SIGNIN else OpenIdConsumerManager.Action.SIGNUP
        confirmAlert { isMerge ->
            OpenIdConsumerManager.startOpenId(this, service, oidcAction) { agreed ->
                val step1Data = SafeJSONArray.Builder().putIter(agreed) { item -> item.json }.toString()
                when (action) {
                    Action.SIGNUP -> OpenIdConsumerManager.startSignUp(this, service, step1Data)
                    // Only sign-in carries the merge choice; sign-up starts without it.
                    Action.SIGNIN -> OpenIdConsumerManager.startSignIn(this, service, isMerge, step1Data)
                }
            }
        }
    }

    private fun onClickSignInWithEmail() {
        confirmAlert {
            startActivity(SignInActivity.newIntent(this,
                    if (it) SignInActivity.MergeStatus.YES
                    else SignInActivity.MergeStatus.NO))
        }
    }

    /**
     * Email sign-up goes straight to the sign-up screen with no merge confirmation.
     */
    private fun onClickSignUpWithEmail() {
        val intent = SignUpActivity.newIntent(this, false)
        startActivity(intent)
    }

    companion object {
        private const val EXTRA_MODE = "mode"
        private const val EXTRA_ACTION = "action"
        private const val EXTRA_SESSION_ID = "sessionId"

        /**
         * The session id extra is always put, even as null. getStringExtra then returns null, and
         * onCreate skips OpenID sign-in.
         */
        private fun newIntentInner(context: Context,
                                   mode: Mode,
                                   action: Action,
                                   sessionId: String? = null): Intent {
            return Intent(context, AuthSelectActivity::class.java).apply {
                putExtra(EXTRA_MODE, mode)
                putExtra(EXTRA_ACTION, action)
                putExtra(EXTRA_SESSION_ID, sessionId)
            }
        }

        /**
         * The plain entry point uses ALL with SIGNUP by default and carries no session id.
         */
        fun newIntent(context: Context,
                      mode: Mode = Mode.ALL,
                      action: Action = Action.SIGNUP): Intent = newIntentInner(context, mode, action)

        /**
         * The initial screen opens on sign-up, so startWithoutSigningIn is visible and back is
         * blocked.
         */
        fun newIntentForOpenIdInitialSignIn(context: Context, sessionId: String): Intent =
                newIntentInner(context, Mode.INITIAL_SIGN_IN, Action.SIGNUP, sessionId)

        /**
         * Opens the full button list in sign-in mode while OpenID sign-in completes for sessionId.
         */
        fun newIntentForOpenIdSignIn(context: Context, sessionId: String): Intent =
                newIntentInner(context, Mode.ALL, Action.SIGNIN, sessionId)

        fun newIntentForOpenIdSignUp(context: Context, sessionId: String): Intent =
                newIntentInner(context, Mode.ALL, Action.SIGNUP, sessionId)
    }
}
