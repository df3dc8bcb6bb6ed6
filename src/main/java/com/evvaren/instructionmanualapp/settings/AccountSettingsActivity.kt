/*
 * Builds the account settings screen as grouped rows, using the addGroup and addItem helpers of
 * SettingsBaseActivity. The label and configured/not-set state of every row are read from
 * SettingData once, in onCreate. Tapping a sign-in method row calls addSignInMethod or
 * deleteSignInMethod, depending on whether that method is already set. Each of those confirms in
 * an AlertDialogFragment before handing off to a terms-of-use screen, an unlink activity or
 * OpenIdConsumerManager. The launching intent carries a one-shot Action and an optional auth type
 * to prompt for. Sign-out passes through one or two confirmation dialogs before calling the
 * sign-out API and reopening TopActivity.
 */
package com.evvaren.instructionmanualapp.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.au.AuAuthActivity
import com.evvaren.instructionmanualapp.au.AuTermsOfUseActivity
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.mytokyogas.MyTokyoGasAuthActivity
import com.evvaren.instructionmanualapp.mytokyogas.MyTokyoGasTermsOfUseActivity
import com.evvaren.instructionmanualapp.oidc.OpenIdConsumerManager
import com.evvaren.instructionmanualapp.util.EventTracker

/**
 * This activity sets RESULT_OK only after a successful account switch, and ResultContract reports
 * exactly that as true to callers.
 */
class AccountSettingsActivity : SettingsBaseActivity() {

    /**
     * One-shot request carried in EXTRA_ACTION. onCreate runs OPENID_LINK or EMAIL_EDIT and then
     * overwrites the extra with NONE, so a later read of the same Intent object does not run it
     * again.
     */
    enum class Action {
        NONE,
        OPENID_LINK,
        EMAIL_EDIT,
    }

    /**
     * Set from EXTRA_AUTO_LINK_AUTH_TYPE in onCreate and consumed in onResume, which clears it so
     * later resumes of this instance do not reopen the add dialog.
     */
    private var autoLinkAuthType: AuthType? = null
    /**
     * Registered as a field initializer so registration happens before the activity starts, as
     * registerForActivityResult requires. A true result finishes this screen with RESULT_OK as
     * well, passing the switch on to whoever launched it.
     */
    private val accountSwitchingActivityLauncher =
        registerForActivityResult(AccountSwitchingActivity.ResultContract()) { success ->
            if (success) {
                setResult(RESULT_OK, Intent())
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast relies on EXTRA_ACTION being present; newIntentInner always stores one.
        when (intent.getSerializableExtra(EXTRA_ACTION) as Action) {
            Action.OPENID_LINK -> {
                // Reset before linking so the link runs once. The callback starts a fresh instance
                // and finishes this one, which rebuilds every row from the updated SettingData.
                intent.putExtra(EXTRA_ACTION, Action.NONE)
                OpenIdConsumerManager.link(this, intent.getStringExtra(EXTRA_SESSION_ID)!!) {
                    startActivity(newIntent(this))
                    finish()
                }
            }
            Action.EMAIL_EDIT -> {
                // Same one-shot reset. changeEmailAddress may end in an error dialog instead of
                // the change screen when email auth is not set.
                intent.putExtra(EXTRA_ACTION, Action.NONE)
                changeEmailAddress()
            }
            else -> {}
        }
        // A missing extra leaves autoLinkAuthType null. A string matching no AuthType value makes
        // fromString throw.
        intent.getStringExtra(EXTRA_AUTO_LINK_AUTH_TYPE)?.let {
            autoLinkAuthType = AuthType.fromString(it)
        }

        // Every row label and subtitle below is taken from this data at build time. Rows are not
        // rebuilt when it changes, so the OpenID link and unlink callbacks restart the activity to
        // refresh them.
        val data = SettingData.sharedInstance()

        this.setTitle(getString(R.string.title_account_setting), true)
        this.addSpacer()
        this.addGroup().let { group ->
            // メールアドレス・パスワード関連設定
            group.title = this.getString(R.string.account_settings_group_sign_in_method)

            // The choice between register and change follows primaryEmail. changeEmailAddress
            // separately requires hasEmailAuth, so an address without email auth still reaches an
            // error dialog.
            if (data.primaryEmail.isEmpty()) {
                // メールアドレス登録要求
                this.getString(R.string.account_settings_item_set_mail_address).let {
                    group.addItem(it) {
                        this.setEmailAddress()
                    }
                }
            } else {
                // メールアドレス設定変更
                this.getString(R.string.account_settings_item_change_mail_address).let {
                    group.addItem(it) {
                        this.changeEmailAddress()
                    }
                }
            }

            // The password row follows hasEmailAuth rather than the address. setPassword itself
            // rejects the case where no primary email exists.
            if (!data.hasEmailAuth()) {
                // パスワード設定
                this.getString(R.string.account_settings_item_set_password).let {
                    group.addItem(it) {
                        this.setPassword()
                    }
                }
            } else {
                // パスワード変更
                this.getString(R.string.account_settings_item_change_password).let {
                    group.addItem(it) {
                        this.changePassword()
                    }
                }
            }
        }
        this.addGroup().let { group ->
            // 他認証導線
            group.title = this.getString(R.string.account_settings_group_other_sign_in_methods)
            // addSignInMethodItem fixes the subtitle and tap behaviour from hasAuth as read here.
            // The value does not change until the screen is rebuilt.
            group.addSignInMethodItem(
                getString(R.string.account_settings_item_google),
                AuthType.GOOGLE,
                hasAuth = data.hasGoogleAuth(),
            )
            group.addSignInMethodItem(
                getString(R.string.account_settings_item_facebook),
                AuthType.FACEBOOK,
                hasAuth = data.hasFacebookAuth(),
            )
            group.addSignInMethodItem(
                getString(R.string.account_settings_item_twitter),
                AuthType.TWITTER,
                hasAuth = data.hasTwitterAuth(),
            )
            group.addSignInMethodItem(
                getString(R.string.account_settings_item_apple),
                AuthType.APPLE,
                hasAuth = data.hasAppleAuth(),
            )
        }
        // This group and the two after it are built without a title.
        this.addGroup().let { group ->
            // 他サービス連携
            group.addSignInMethodItem(
                getString(R.string.account_settings_item_mytokyogas_id),
                AuthType.MYTOKYOGAS,
                hasAuth = data.hasMyTokyoGasAuth(),
            )
            group.addSignInMethodItem(
                getString(R.string.account_settings_item_au_id),
                AuthType.AU,
                hasAuth = data.hasAuAuth(),
            )
            group.addSignInMethodItem(
                getString(R.string.account_settings_item_docomo),
                AuthType.DOCOMO,
                hasAuth = data.hasDocomoAuth(),
            )
        }
        this.addGroup().let { group ->
            // その他
            group.addItem(getString(R.string.settings_item_switch_account)) {
                onSwitchAccountClicked()
            }
        }
        this.addGroup().let { group ->
            // サインアウト
            group.addItem(getString(R.string.account_settings_item_sign_out)) {
                this.onSignOutClicked()
            }
        }
    }

    /**
     * Clearing the field makes the prompt run once per instance. A new instance built from the
     * same intent reads the extra again in onCreate.
     */
    override fun onResume() {
        super.onResume()
        autoLinkAuthType?.also {
            addSignInMethod(it)
            autoLinkAuthType = null
        }
    }

    // メールアドレス登録要求
    fun setEmailAddress() {
        this.startActivity(SignUpActivity.newIntent(this, true))
    }

    // メールアドレス設定変更
    fun changeEmailAddress() {
        // Requires email auth, not just a stored address. Without it, only an error dialog with a
        // single OK button is shown.
        if (!SettingData.sharedInstance().hasEmailAuth()) {
            AlertDialogFragment().also { dialog ->
                dialog.show(supportFragmentManager, resources.getString(R.string.dialog_title_error),
                    resources.getString(R.string.account_settings_change_email_error_message),
                    AlertDialogFragment.BUTTON_ID_OK)
                dialog.setClickListener { d, _ ->
                    d.dismiss()
                }
            }
        } else {
            startActivity(AddressChangeActivity.newIntent(this))
        }
    }

    // パスワード設定
    fun setPassword() {
        // メールアドレスが登録されていなければエラーを出して終了
        if (SettingData.sharedInstance().primaryEmail.isEmpty()) {
            // Shows the error and returns, so no password screen is started without a primary
            // email.
            AlertDialogFragment().also { dialog ->
                dialog.show(supportFragmentManager, resources.getString(R.string.dialog_title_error),
                    resources.getString(R.string.account_settings_set_password_error_message),
                    AlertDialogFragment.BUTTON_ID_OK)
                dialog.setClickListener { d, _ ->
                    d.dismiss()
                }
            }
            return
        }
        val intent = PasswordInitActivity.newIntentForSet(this)
        this.startActivity(intent)
    }

    // パスワード変更
    fun changePassword() {
        val intent = PasswordChangeActivity.newIntent(this)
        this.startActivity(intent)
    }

    // アカウント切り替え
    private fun onSwitchAccountClicked() {
        // The outcome arrives in the callback of accountSwitchingActivityLauncher.
        accountSwitchingActivityLauncher.launch(null)
    }

    // 認証手段の追加・削除への対応
    enum class AuthType(val value: String, val service: OpenIdConsumerManager.Service? = null) {
        EMAIL("email"),
        MYTOKYOGAS("mytokyogas"),
        AU("au"),
        APPLE("apple", OpenIdConsumerManager.Service.APPLE),
        GOOGLE("google", OpenIdConsumerManager.Service.GOOGLE),
        FACEBOOK("facebook", OpenIdConsumerManager.Service.FACEBOOK),
        TWITTER("twitter", OpenIdConsumerManager.Service.TWITTER),
        DOCOMO("docomo", OpenIdConsumerManager.Service.DOCOMO),
        ;

        companion object {
            /**
             * Performs a linear search over all constants; for example, fromString("google")
             * returns GOOGLE. Throws NoSuchElementException when no value matches.
             */
            fun fromString(str: String): AuthType {
                return AuthType.values().first { it.value == str }
            }
        }
    }

    /**
     * EMAIL throws NotImplementedError, so callers must pass one of the other seven types. Every
     * row built in onCreate uses one of those seven.
     */
    private fun titleResId(type: AuthType): Int {
        return when (type) {
            AuthType.EMAIL -> throw NotImplementedError()
            AuthType.MYTOKYOGAS -> R.string.account_settings_item_mytokyogas_id
            AuthType.AU -> R.string.account_settings_item_au_id
            AuthType.APPLE -> R.string.account_settings_item_apple
            AuthType.GOOGLE -> R.string.account_settings_item_google
            AuthType.FACEBOOK -> R.string.account_settings_item_facebook
            AuthType.TWITTER -> R.string.account_settings_item_twitter
            AuthType.DOCOMO -> R.string.account_settings_item_docomo
        }
    }

    /**
     * Follows the same rule as titleResId, but returns the name placed inside the add and delete
     * dialog messages.
     */
    private fun displayNameResId(type: AuthType): Int {
        return when (type) {
            AuthType.EMAIL -> throw NotImplementedError()
            AuthType.MYTOKYOGAS -> R.string.account_settings_auth_name_mytokyogas
            AuthType.AU -> R.string.account_settings_auth_name_au_id
            AuthType.APPLE -> R.string.account_settings_auth_name_apple
            AuthType.GOOGLE -> R.string.account_settings_auth_name_google
            AuthType.FACEBOOK -> R.string.account_settings_auth_name_facebook
            AuthType.TWITTER -> R.string.account_settings_auth_name_twitter
            AuthType.DOCOMO -> R.string.account_settings_auth_name_docomo
        }
    }

    /**
     * この認証手段にほかサービス連携しているかどうかのチェックして、警告ダイアログを出す。
     * trueを返したときは、呼び出し元の処理は実行しないでください。
     */
    private fun hasOtherLinkage(target: String, targetDisplayName: String): Boolean {
        // target is an AuthType value string. When it conflicts, the error text formats a fixed
        // label and targetDisplayName into linkage_excludes_error.
        if (SettingData.sharedInstance().hasConflictingAuthWith(target)) {
            AlertDialogFragment().also { dialog ->
                dialog.show(supportFragmentManager,
                    resources.getString(R.string.dialog_title_error),
                    resources.getString(R.string.linkage_excludes_error, "他サービス", targetDisplayName),
                    AlertDialogFragment.BUTTON_ID_OK)
                dialog.setClickListener { d, _ ->
                    d.dismiss()
                }
            }
            return true
        }
        return false
    }

    private fun addSignInMethod(authType: AuthType) {
        // Nothing starts until the user presses OK. Cancel only dismisses the dialog.
        AlertDialogFragment().also { dialog ->
            dialog.setAcceptButtonLabel(getString(R.string.alelrtdialog_ok))
            dialog.show(supportFragmentManager,
                getString(titleResId(authType)),
                getString(R.string.account_settings_message_add_sign_in_method, getString(displayNameResId(authType))),
                AlertDialogFragment.BUTTON_ID_OK or AlertDialogFragment.BUTTON_ID_CANCEL
            )
            dialog.setClickListener { d, e ->
                d.dismiss()
                if (e == AlertDialogFragment.BUTTON_ID_OK) {
                    // The conflict check runs only after the user agrees. Returning here leaves
                    // the error dialog from hasOtherLinkage as the only outcome.
                    if (this.hasOtherLinkage(authType.value, getString(displayNameResId(authType)))) {
                        return@setClickListener
                    }
                    when (authType) {
                        AuthType.EMAIL -> {}
                        AuthType.MYTOKYOGAS -> {
                            // MYTOKYOGAS and AU log a tracking event and open their own
                            // terms-of-use screen in LINK mode instead of using
                            // OpenIdConsumerManager.
                            EventTracker.Event.MyTokyoGasSettingsOpenLink().send()
                            startActivity(
                                MyTokyoGasTermsOfUseActivity.newIntent(this, MyTokyoGasTermsOfUseActivity.NextActivity.LINK)
                            )
                        }
                        AuthType.AU -> {
                            EventTracker.Event.AuIdSettingsOpenLink().send()
                            startActivity(AuTermsOfUseActivity.newIntent(this, AuTermsOfUseActivity.NextActivity.LINK))
                        }
                        else -> {
                            // OpenID types link in two steps. startOpenId yields the agreed terms
                            // items, whose json values are serialized into one JSON array string
                            // for startLink. A null service would skip linking silently.
                            authType.service?.also { service ->
                                OpenIdConsumerManager.startOpenId(this, service, OpenIdConsumerManager.Action.LINK) { agreedServices ->
                                    val termsOfUses = SafeJSONArray.Builder()
                                        .putIter(agreedServices) { item -> item.json }
                                        .toString()
                                    OpenIdConsumerManager.startLink(this, service, termsOfUses)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun deleteSignInMethod(authType: AuthType) {
        // Refuses to remove the last remaining sign-in method. Unless another method exists
        // besides this type, only an error dialog appears. Removal does not run the conflict check
        // that adding does.
        if (!SettingData.sharedInstance().hasOtherAuthExceptForType(authType.value)) {
            // setClickListener returns the dialog, so here the listener is chained before show.
            // The other dialogs in this file attach it after show.
            AlertDialogFragment()
                .setClickListener { d, _ -> d.dismiss() }
                .show(supportFragmentManager,
                    getString(R.string.dialog_title_error),
                    getString(R.string.account_settings_message_no_other_auth),
                    AlertDialogFragment.BUTTON_ID_OK
                )
            return
        }

        AlertDialogFragment().also { dialog ->
            dialog.setAcceptButtonLabel(getString(R.string.alelrtdialog_ok))
            dialog.show(supportFragmentManager,
                getString(titleResId(authType)),
                getString(R.string.account_settings_message_delete_sign_in_method, getString(displayNameResId(authType))),
                AlertDialogFragment.BUTTON_ID_OK or AlertDialogFragment.BUTTON_ID_CANCEL
            )
            dialog.setClickListener { d, e ->
                d.dismiss()
                if (e == AlertDialogFragment.BUTTON_ID_OK) {
                    when (authType) {
                        AuthType.EMAIL -> {}
                        AuthType.MYTOKYOGAS -> {
                            // Unlinking these two types opens a separate unlink activity and
                            // leaves this screen open underneath.
                            EventTracker.Event.MyTokyoGasSettingsOpenUnlink().send()
                            val intent = MyTokyoGasAuthActivity.newIntentForUnlink(this)
                            startActivity(intent)
                        }
                        AuthType.AU -> {
                            EventTracker.Event.AuIdSettingsOpenUnlink().send()
                            val intent = AuAuthActivity.newIntentForUnlink(this)
                            startActivity(intent)
                        }
                        else -> {
                            // After an OpenID unlink, the callback restarts this screen so the row
                            // reads "not set" again.
                            authType.service?.also { service ->
                                OpenIdConsumerManager.unlink(this, service) {
                                    startActivity(newIntent(this))
                                    finish()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Declared inside the activity so that getString and the dialog methods resolve to this
     * activity while addItem resolves to the GroupView receiver. A pending ownership update blocks
     * both adding and removing. For example, with hasAuth false and no pending update, a tap calls
     * addSignInMethod.
     */
    fun SettingsBaseActivity.GroupView.addSignInMethodItem(title: String, authType: AuthType, hasAuth: Boolean) {
        val subtitle = if (hasAuth) {
            getString(R.string.account_settings_text_configured)
        } else {
            getString(R.string.account_settings_text_not_set)
        }
        this.addItem(title, subtitle) {
            // The explicit label is needed because a plain this here would be the GroupView.
            if (OwnershipDataSet.dataSet().hasPendingUpdate(this@AccountSettingsActivity)) {
                AlertDialogFragment().showPendingDialog(this@AccountSettingsActivity) {}
            } else {
                if (!hasAuth) {
                    addSignInMethod(authType)
                } else {
                    deleteSignInMethod(authType)
                }
            }
        }
    }

    // サインアウト
    fun onSignOutClicked() {
        // The pending-update check comes first, so no sign-out event is tracked when sign-out is
        // blocked.
        if (OwnershipDataSet.dataSet().hasPendingUpdate(this)) {
            AlertDialogFragment().showPendingDialog(this) {}
            return
        }
        EventTracker.Event.SettingsOpenSignOut().send()

        // With any auth configured, a single confirmation leads to signOut. With none, sign-out
        // happens only after the user declines registration in confirmRegistration and then agrees
        // in reconfirmSignOut.
        if (SettingData.sharedInstance().hasAnyAuth()) {
            confirmSignOut()
        } else {
            confirmRegistration()
        }
    }

    // 確認
    private fun confirmSignOut() {
        // The listener is attached before show, and only OK continues to signOut.
        AlertDialogFragment().also { dialog ->
            dialog.setClickListener { d, e ->
                d.dismiss()
                if (e == AlertDialogFragment.BUTTON_ID_OK) {
                    signOut()
                }
            }
            dialog.show(supportFragmentManager,
                resources.getString(R.string.account_setting_sign_out_dialog_title),
                resources.getString(R.string.account_setting_sign_out_dialog_message),
                AlertDialogFragment.BUTTON_ID_CANCEL or AlertDialogFragment.BUTTON_ID_OK)
        }
    }

    // 新規の登録確認
    private fun confirmRegistration() {
        AlertDialogFragment().also { dialog ->
            dialog.setAcceptButtonLabel(resources.getString(R.string.confirm_registration_button_yes))
            dialog.setDeclineButtonLabel(resources.getString(R.string.confirm_registration_button_no))
            dialog.setClickListener { d, e ->
                d.dismiss()
                // Declining (CANCEL) leads to the second confirmation. Accepting only dismisses
                // the dialog, and this code takes no further step.
                if (e == AlertDialogFragment.BUTTON_ID_CANCEL) {
                    reconfirmSignOut()
                }
            }
            dialog.show(supportFragmentManager,
                resources.getString(R.string.confirm_sign_out_title),
                resources.getString(R.string.confirm_registration_message),
                AlertDialogFragment.BUTTON_ID_OK or AlertDialogFragment.BUTTON_ID_CANCEL)
        }
    }

    // サインアウト再確認
    private fun reconfirmSignOut() {
        AlertDialogFragment().also { dialog ->
            dialog.setClickListener { d, e ->
                d.dismiss()
                // This dialog is built with YES/NO button ids, so it checks BUTTON_ID_YES rather
                // than OK.
                if (e == AlertDialogFragment.BUTTON_ID_YES) {
                    signOut()
                }
            }
            dialog.show(supportFragmentManager,
                resources.getString(R.string.confirm_sign_out_title),
                resources.getString(R.string.confirm_sign_out_message),
                AlertDialogFragment.BUTTON_ID_YES or AlertDialogFragment.BUTTON_ID_NO)
        }
    }

    private fun signOut() {
        // Sign-out goes through the account-switching call with a default Payload and a loading
        // message. The success callback sends the event, opens TopActivity on its owned view and
        // finishes this screen.
        APICommunicator.switchAccountWithURL(
            ApplicationData.sharedInstance().apiSignOutURL(),
            NetworkManager.Payload(),
            this,
            this.resources.getString(R.string.sign_out_loading_message),
            {
                EventTracker.Event.AccountsSignOut().send()
                startActivity(TopActivity.newIntentToOpenOwned(this))
                finish()
            },
        )
    }

    companion object {
        private const val EXTRA_ACTION = "action"
        private const val EXTRA_SESSION_ID = "sessionId"
        private const val EXTRA_AUTO_LINK_AUTH_TYPE = "autoLinkAuthType"
        /**
         * sessionId is stored even when null. The auto-link type is stored as its value string,
         * and only when given; onCreate decodes it with fromString.
         */
        private fun newIntentInner(context: Context, action: Action, sessionId: String?, autoLinkAuthType: AuthType?): Intent {
            val intent = Intent(context, AccountSettingsActivity::class.java)
            intent.putExtra(EXTRA_ACTION, action)
            intent.putExtra(EXTRA_SESSION_ID, sessionId)
            autoLinkAuthType?.also {
                intent.putExtra(EXTRA_AUTO_LINK_AUTH_TYPE, it.value)
            }
            return intent
        }

        /**
         * Defaults to Action.NONE with no auto-link, which gives the plain settings screen that
         * link and unlink callbacks restart into.
         */
        fun newIntent(context: Context, action: Action = Action.NONE, autoLinkAuthType: AuthType? = null): Intent {
            return newIntentInner(context, action, null, autoLinkAuthType)
        }

        /**
         * The session id is read non-null in onCreate for OPENID_LINK, so this is the only factory
         * that should request that action.
         */
        fun newIntentForOpenIdLink(context: Context, sessionId: String): Intent {
            return newIntentInner(context, Action.OPENID_LINK, sessionId, null)
        }
    }

    /**
     * A null input opens the screen with NONE. The result is true only for RESULT_OK, which this
     * activity sets only after a successful account switch.
     */
    class ResultContract : ActivityResultContract<Action?, Boolean>() {
        override fun createIntent(context: Context, input: Action?): Intent {
            return newIntent(context, input ?: Action.NONE)
        }

        override fun parseResult(resultCode: Int, result: Intent?): Boolean {
            return resultCode == RESULT_OK
        }
    }
}
