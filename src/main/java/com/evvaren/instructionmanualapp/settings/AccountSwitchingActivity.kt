/*
 * Builds a settings screen that shows who is signed in and lets the user switch to another account
 * or delete a saved switchable account. constructViews reads SettingData and rebuilds every view:
 * a sign-in status header, then either a form for switching by email and password or an entry for
 * returning to the original account, then a list of switchable users. Taps and long-presses lead
 * through AlertDialogFragment confirmations to switchUser or deleteSwitchableUser, both of which
 * call APICommunicator. A successful switch ends the activity with RESULT_OK, which ResultContract
 * turns into true for the caller, while a successful delete rebuilds the screen in place.
 */
package com.evvaren.instructionmanualapp.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.ContextCompat
import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.model.UserStatus

/**
 * Content comes from SettingData each time constructViews runs; the activity itself holds no
 * fields.
 */
class AccountSwitchingActivity: SettingsBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views are built once here; in this file the only other caller of constructViews is the
        // deletion callback.
        constructViews()
    }

    companion object {
        /**
         * 本クラスアクセス用インテントの取得
         * @param context コンテキスト
         * @return 本クラスアクセス用インテント
         */
        fun newIntent(context: Context) = Intent(context, AccountSwitchingActivity::class.java)
    }

    /**
     * Clears the screen and rebuilds it top to bottom from the current SettingData, so it can be
     * called again to refresh. The switch area depends on isSwitchedUser: a switched user sees a
     * way back to the sign-in account, while an unswitched user sees the email and password form.
     */
    fun constructViews() {
        val sharedInstance = SettingData.sharedInstance()
        setTitle(getString(R.string.switch_account_title), true)
        // Removing everything first keeps a second call from appending duplicate views below the
        // old ones.
        removeAllViews()
        //　ログイン情報の表示
        val userInfo = addView(SignInStatusView(this))
        userInfo.setSigninStatus(sharedInstance)

        // アカウント切り替えエリア
        if (sharedInstance.isSwitchedUser()) {
            // Returning uses the stored sign-in user's id, so no credentials are asked for; it
            // goes through the same confirmation and switch request as any list entry.
            addGroup().addItem(getString(R.string.back_to_sign_in_user)) {
                // 親アカウントに戻る
                confirmSwitchUser(sharedInstance.signInUserId, sharedInstance.signInUserDisplayName)
            }
        } else {
            addGroup(getString(R.string.switchable_users_to_user))
                .addViewToGroup(SwitchAccountWithAuthView(this) {
                    email, password, skip_next_authentication ->
                    confirmSwitchUserWithAuth(email, password, skip_next_authentication)
                })
        }

        // リストエリア
        val listTitle = if (sharedInstance.isSwitchedUser()) {
            // The title depends on two flags. Switched with users gives the sub-user heading, and
            // switched without users gives an empty title. Not switched gives the registered-users
            // heading or the no-users heading.
            if (sharedInstance.hasSwitchableUsers) getString(R.string.sub_users_list) else ""
        } else {
            if (sharedInstance.hasSwitchableUsers) {
                getString(R.string.registered_switchable_users_list)
            } else getString(R.string.no_switchable_users_list)
        }
        with(addGroup(listTitle)) {
            // A null list adds no items and leaves only the group title; each entry becomes an
            // item that switches to that user when tapped.
            sharedInstance.switchableUsers?.forEach {
                val user = SwitchableUser(it)
                val item = addItem(user.displayName) { confirmSwitchUser(user.userId, user.displayName) }
                // Long-press deletion is attached only while the user is not switched, so entries
                // listed under a switched account get a tap action only.
                if (!sharedInstance.isSwitchedUser()) {
                    item.setOnLongClickListener {
                        selectOperationsForSwitchableUser(user.userId, user.displayName)
                    }
                }
            }
        }
    }

    /**
     * Inflates the switching form. The email, password and switch state are read when the button
     * is pressed, not at construction, so edits made after the view is built are included.
     */
    internal class SwitchAccountWithAuthView(context: Context, onSubmit: (String, String, Boolean) -> Unit) : LinearLayout(context) {
        init {
            LayoutInflater.from(context).inflate(R.layout.account_switching_headercell, this)
            val btSwitch = findViewById<Button>(R.id.switchSendButton)
            btSwitch.setOnClickListener {
                val email = findViewById<TextView>(R.id.emailOfSwitchAccount).text.toString()
                val password = findViewById<TextView>(R.id.passwordOfSwitchAccount).text.toString()
                // The switch state is sent as skip_next_authentication in the request.
                val flgRegist = findViewById<Switch>(R.id.isRegistOfAccount).isChecked
                onSubmit(email, password, flgRegist)
            }
        }
    }

    /**
     * Wraps one JSON entry of switchableUsers; both fields come from getStringOrBlank on user_id
     * and display_name.
     */
    internal class SwitchableUser(json: SafeJSONObject) {
        val userId = json.getStringOrBlank("user_id")
        var displayName = json.getStringOrBlank("display_name")
    }

    /**
     * Asks for confirmation and then switches by user id alone. The payload is built before the
     * dialog is shown and captured by the listener, so OK sends exactly this id, and any other
     * button only dismisses. A null name appears as an empty string in the message.
     */
    internal fun confirmSwitchUser(user_id: String, display_name: String?) {
        AlertDialogFragment().apply {
            val param = NetworkManager.Payload().also {
                it.put("user_id", user_id)
            }
            setClickListener { dialog, which ->
                if (which == AlertDialogFragment.BUTTON_ID_OK) {
                    switchUser(param)
                }
                dialog.dismiss()
            }
            show(
                supportFragmentManager,
                this@AccountSwitchingActivity.resources.getString(R.string.switchable_users_title),
                this@AccountSwitchingActivity.resources.getString(R.string.switchable_users_message, display_name ?: ""),
                AlertDialogFragment.BUTTON_ID_OK or AlertDialogFragment.BUTTON_ID_CANCEL
            )
        }
    }

    private fun confirmSwitchUserWithAuth(email: String, password: String, skip_next_authentication: Boolean) {

        // メールアドレスかパスワードが未入力の場合にはアラート表示
        if (email.isBlank() || password.isBlank()) {
            AlertDialogFragment().apply {
                setClickListener { dialog, _ ->
                    dialog.dismiss()
                }
                show(
                    supportFragmentManager,
                    this@AccountSwitchingActivity.resources.getString(R.string.switchable_users_title),
                    this@AccountSwitchingActivity.resources.getString(R.string.lack_id_password_message),
                    AlertDialogFragment.BUTTON_ID_OK
                )
            }
            return
        }

        // Unlike confirmSwitchUser, the payload carries credentials and the skip flag instead of a
        // user id, and the message names the entered email.
        AlertDialogFragment().apply {
            val param = NetworkManager.Payload().also {
                it.put("email", email)
                it.put("password", password)
                it.put("skip_next_authentication", skip_next_authentication)
            }
            setClickListener { dialog, which ->
                if (which == AlertDialogFragment.BUTTON_ID_OK) {
                    switchUser(param)
                }
                dialog.dismiss()
            }
            show(
                supportFragmentManager,
                this@AccountSwitchingActivity.resources.getString(R.string.switchable_users_title),
                this@AccountSwitchingActivity.resources.getString(R.string.switchable_users_message, email),
                AlertDialogFragment.BUTTON_ID_OK or AlertDialogFragment.BUTTON_ID_CANCEL
            )
        }
    }

    /**
     * アカウント切り替えアクティビティ結果受け取りクラス
     */
    class ResultContract: ActivityResultContract<Void?, Boolean>() {
        /**
         * Takes no input and launches this activity through newIntent.
         */
        override fun createIntent(context: Context, input: Void?): Intent {
            return newIntent(context)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            // True only for RESULT_OK, which this activity sets only after a switch; leaving with
            // back or after a deletion keeps Android's default cancelled result, so the caller
            // gets false.
            return resultCode == Activity.RESULT_OK
        }

    }

    /**
     * Header that shows sign-in state. All three constructors inflate the same layout, so it works
     * whether it is created from code or from XML. setSigninStatus fills it in and adds one line
     * per user status.
     */
    internal class SignInStatusView : LinearLayout {
        constructor(context: Context) : super(context) {
            LayoutInflater.from(context).inflate(R.layout.settings_sign_in_status, this)
        }

        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
            LayoutInflater.from(context).inflate(R.layout.settings_sign_in_status, this)
        }

        constructor(
            context: Context,
            attrs: AttributeSet?,
            defStyleAttr: Int
        ) : super(context, attrs, defStyleAttr) {
            LayoutInflater.from(context).inflate(R.layout.settings_sign_in_status, this)
        }

        /**
         * Tracks the status lines this view added, so setSigninStatus can remove exactly those
         * before adding new ones.
         */
        private val userStatusTextViews = mutableListOf<TextView>()

        private fun visibleIfTrue(condition: Boolean): Int {
            return if (condition) View.VISIBLE else View.GONE
        }

        /**
         * Builds one padded, full-width, bold line for a status. LINKED, ENROLLED and NOT_ENROLLED
         * each format their own string with the display name. OTHER yields empty text, but the
         * line is still added with its padding.
         */
        private fun createUserStatusTextView(userStatus: UserStatus): TextView {
            val tv = TextView(context).apply {
                id = View.generateViewId()
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setPadding(
                    context.resources.getDimensionPixelSize(R.dimen.settings_item_text_left_margin),
                    context.resources.getDimensionPixelSize(R.dimen.settings_sign_in_area_vertical_margin),
                    context.resources.getDimensionPixelSize(R.dimen.settings_item_text_left_margin),
                    context.resources.getDimensionPixelSize(R.dimen.settings_sign_in_area_vertical_margin)
                )

                // テキストの内容設定
                text = when (userStatus.status) {
                    UserStatus.Status.LINKED -> {
                        context.resources.getString(
                            R.string.setting_linked_with_service_text,
                            userStatus.displayName
                        )
                    }
                    UserStatus.Status.ENROLLED -> {
                        context.resources.getString(
                            R.string.setting_enrolled_into_program_text,
                            userStatus.displayName
                        )
                    }
                    UserStatus.Status.NOT_ENROLLED -> {
                        context.resources.getString(
                            R.string.setting_not_enrolled_into_program_text,
                            userStatus.displayName
                        )
                    }
                    UserStatus.Status.OTHER -> ""
                }

                // テキスト色の設定
                setTextColor(
                    ContextCompat.getColor(
                        context,
                        when (userStatus.displayName) {
                            "myTOKYOGAS" -> {
                                R.color.setting_mytokyogas_logged_in_color
                            }
                            "au ID" -> {
                                R.color.setting_au_logged_in_color
                            }
                            else -> {
                                when (userStatus.status ) {
                                    UserStatus.Status.NOT_ENROLLED -> {
                                        R.color.setting_user_status_not_enrolled_color
                                    }
                                    else -> {
                                        R.color.setting_user_status_enrolled_color
                                    }
                                }
                            }
                        }
                    )
                )

                // テキストスタイルの設定
                setTypeface(null, Typeface.NORMAL)
                // The previous call reset to the default typeface, so this call derives the bold
                // style from a plain face rather than from any earlier style.
                setTypeface(typeface, Typeface.BOLD)
            }
            return tv
        }

        /**
         * Refreshes the header from SettingData. Old status lines are removed first so that
         * repeated calls on the same view replace them instead of stacking. New status lines are
         * added only when the user is signed in.
         */
        fun setSigninStatus(sharedInstance: SettingData) {
            // 既存のstatusTextViewを削除
            for (statusTextView in userStatusTextViews) {
                findViewById<LinearLayout>(R.id.sign_in_status_root_layout).removeView(statusTextView)
            }
            userStatusTextViews.clear()

            // ログイン状態 & UserIDの表示
            findViewById<View>(R.id.mail_address).visibility = visibleIfTrue(sharedInstance.isSignedIn())
            if (sharedInstance.isSignedIn()) {
                // A null display name falls back to the no-address text.
                findViewById<TextView>(R.id.mail_address).text = sharedInstance.displayName
                    ?: resources.getString(R.string.setting_not_has_address_text)
                // The two icons show one of three states: switched, signed in, or not signed in.
                if (sharedInstance.isSwitchedUser()) {
                    findViewById<ImageView>(R.id.sign_in_icon).setImageResource(R.drawable.account_switched_icon)
                    findViewById<ImageView>(R.id.sign_in_icon_status).setImageResource(R.drawable.account_switched)
                    // While switched, this line names the original sign-in account, again with the
                    // no-address fallback.
                    findViewById<TextView>(R.id.mail_address_before_switching).text = resources.getString(
                        R.string.setting_switch_user,
                        sharedInstance.signInUserDisplayName ?: resources.getString(R.string.setting_not_has_address_text)
                    )
                } else {
                    findViewById<ImageView>(R.id.sign_in_icon).setImageResource(R.drawable.signed_in_icon)
                    findViewById<ImageView>(R.id.sign_in_icon_status).setImageResource(R.drawable.signed_in)
                }
                // 全userStatusのstatusTextViewを新規作成して追加
                for (userStatus in sharedInstance.userStatusList) {
                    val statusTextView = createUserStatusTextView(userStatus)
                    // Each new line is appended to the root layout and recorded so the next call
                    // can remove it.
                    findViewById<LinearLayout>(R.id.sign_in_status_root_layout).addView(statusTextView)
                    userStatusTextViews.add(statusTextView)
                }
            } else {
                findViewById<ImageView>(R.id.sign_in_icon).setImageResource(R.drawable.not_signed_in_icon)
                findViewById<ImageView>(R.id.sign_in_icon_status).setImageResource(R.drawable.not_signed_in)
            }
            // Set after both branches, so the pre-switch line is hidden whenever the user is not
            // switched, including when nobody is signed in.
            findViewById<TextView>(R.id.mail_address_before_switching).visibility = visibleIfTrue(sharedInstance.isSwitchedUser())
        }
    }

    /**
     * Shows a one-entry menu, delete, for a list entry. It returns true so Android treats the
     * long-press as handled and no tap action follows it.
     */
    internal fun selectOperationsForSwitchableUser(user_id: String, display_name: String?): Boolean {
        AlertDialogFragment().apply {
            setClickListener { dialog, which ->
                if ((which and AlertDialogFragment.BUTTON_ID_ITEMS) != 0) {
                    if (which and AlertDialogFragment.BUTTON_ID_ITEMS.inv() == 0) {
                        confirmDeleteSwitchableUser(user_id, display_name)
                    }
                }
                dialog.dismiss()
            }
            show(
                supportFragmentManager,
                this@AccountSwitchingActivity.resources.getString(R.string.operations_for_switchable_user),
                arrayOf(
                    this@AccountSwitchingActivity.resources.getString(R.string.delete_switchable_user_title)
                ),
                AlertDialogFragment.BUTTON_ID_CANCEL
            )
        }
        return true
    }

    /**
     * A second confirmation before deleting. The payload stays empty because the user id is passed
     * separately and goes into the URL.
     */
    private fun confirmDeleteSwitchableUser(user_id: String, display_name: String?) {
        AlertDialogFragment().apply {
            val param = NetworkManager.Payload()
            setClickListener { dialog, which ->
                if (which == AlertDialogFragment.BUTTON_ID_OK) {
                    deleteSwitchableUser(param, user_id)
                }
                dialog.dismiss()
            }
            show(
                supportFragmentManager,
                this@AccountSwitchingActivity.resources.getString(R.string.delete_switchable_user_title),
                this@AccountSwitchingActivity.resources.getString(R.string.delete_switchable_user_message, display_name ?: ""),
                AlertDialogFragment.BUTTON_ID_OK or AlertDialogFragment.BUTTON_ID_CANCEL
            )
        }
    }

    /**
     * Sends the prepared payload to the switch-account URL. When the callback runs, the activity
     * sets RESULT_OK and finishes, which ResultContract reports to the caller as true.
     */
    private fun switchUser(param: NetworkManager.Payload) {
        val url = ApplicationData.sharedInstance().apiSwitchAccountUrl()
        APICommunicator.switchAccountWithURL(
            url,
            param,
            this,
            resources.getString(R.string.switchable_users_switching_message),
        ) {
            val intent = Intent()
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun deleteSwitchableUser(param: NetworkManager.Payload, user_id: String) {
        // Deletes by id through apiDeleteSwitchableUserUrl. The callback then rebuilds the whole
        // screen from SettingData instead of removing a single row.
        val url = ApplicationData.sharedInstance().apiDeleteSwitchableUserUrl(user_id)
        APICommunicator.updateAccountWithURL(
            url,
            param,
            this,
            resources.getString(R.string.switchable_users_deleting_message),
        ) {
            constructViews()
        }
    }
}
