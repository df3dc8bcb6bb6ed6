/*
 * Builds the myTOKYOGAS link settings screen, with rows for the tutorial, linking, signing in,
 * fetching products, terms of use and unlinking. onCreate creates the rows once and keeps the ones
 * whose visibility changes. onResume then shows only the rows that fit the sign-in and myTOKYOGAS
 * auth state in SettingData. An optional Action extra from newIntent runs one handler right away,
 * but only when myTOKYOGAS auth is already stored. The link, sign-in and unlink handlers first
 * check OwnershipDataSet for a pending update, and if there is one they show a dialog whose
 * callback opens TopActivity and closes this screen.
 */
package com.evvaren.instructionmanualapp.mytokyogas

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.common.FullScreenTextActivity
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.settings.AuthSelectActivity
import com.evvaren.instructionmanualapp.settings.SettingsBaseActivity
import com.evvaren.instructionmanualapp.tutorial.TutorialActivity
import com.evvaren.instructionmanualapp.util.EventTracker

class MyTokyoGasSettingsActivity : SettingsBaseActivity() {
    companion object {
        const val TAG = "MyTokyoGasSettingsActivity"
        private const val EXTRA_ACTION = "action"
        /**
         * Request codes for the link and sign-in screens, which are started with
         * startActivityForResult.
         */
        private const val REQCODE_MYTOKYOGAS_LINK = 1
        private const val REQCODE_MYTOKYOGAS_SIGN_IN = 2

        /**
         * The Action travels as a Serializable extra, since enum classes are Serializable, and
         * onCreate casts it back. With the default DEFAULT, onCreate reaches the empty else branch
         * and runs nothing.
         */
        fun newIntent(
            context: Context,
            action: Action = Action.DEFAULT
        ): Intent =
            Intent(context, MyTokyoGasSettingsActivity::class.java)
                .putExtra(EXTRA_ACTION, action)
    }

    enum class Action(val str: String) {
        DEFAULT("default"),
        SIGNIN("signin"),
        LINK("link"),
        UPDATE("update"),
        UNLINK("unlink"),
    }

    /**
     * These rows are assigned in onCreate and read in onResume to switch their visibility, so they
     * are set before they are first read.
     */
    private lateinit var itemLink: SettingsBaseActivity.ItemView
    private lateinit var itemSignIn: SettingsBaseActivity.ItemView
    private lateinit var itemFetch: SettingsBaseActivity.ItemView
    private lateinit var itemTermsOfUse: SettingsBaseActivity.ItemView
    private lateinit var groupUnlink: SettingsBaseActivity.GroupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // myTOKYOGAS連携チュートリアルが一度も表示されてない場合は表示する。
        if (!SettingData.sharedInstance().myTokyoGasTutorialIsPassed) {
            // The tutorial is opened before the flag is set, so its third argument,
            // !myTokyoGasTutorialIsPassed, is true on this first automatic showing. Later taps on
            // the tutorial row pass false, because the flag has been saved as true.
            onTutorialClicked()
            SettingData.sharedInstance().myTokyoGasTutorialIsPassed = true
            SettingData.sharedInstance().save()
        }

        setTitle(getString(R.string.mytokyogas_link_settings_title), false)
        addSpacer()

        addGroup().also {
            val title = getString(R.string.item_mytokyogas_menu_tutorial)
            it.addItem(title) { onTutorialClicked() }
        }

        addGroup().also {
            val linkLabel = getString(R.string.item_mytokyogas_menu_link)
            itemLink = it.addItem(linkLabel) { onLinkTokyoGasClicked() }

            val signInLabel = getString(R.string.item_mytokyogas_menu_sign_in)
            itemSignIn = it.addItem(signInLabel) { onSignInByTokyoGasClicked() }

            val fetchLabel = getString(R.string.item_mytokyogas_menu_fetch_product)
            itemFetch = it.addItem(fetchLabel) { onFetchProductClicked() }

            val termsLabel = getString(R.string.item_mytokyogas_menu_terms_of_use)
            itemTermsOfUse = it.addItem(termsLabel) { onTermsOfUse() }
        }

        // The unlink row sits in its own group so onResume can hide the whole group at once.
        groupUnlink = addGroup().also {
            val title = getString(R.string.item_mytokyogas_menu_unlink)
            it.addItem(title) { onUnLinkTokyoGasClicked() }
        }

        if (intent.hasExtra(EXTRA_ACTION)) {
            (intent.getSerializableExtra(EXTRA_ACTION) as Action).also {
                // Every requested action, SIGNIN included, is ignored when no myTOKYOGAS auth is
                // stored. In that case the screen just opens with the rows that onResume picks.
                if (SettingData.sharedInstance().hasMyTokyoGasAuth()) {
                    when (it) {
                        Action.SIGNIN -> onSignInByTokyoGasClicked()
                        Action.LINK -> onLinkTokyoGasClicked()
                        Action.UPDATE -> onFetchProductClicked()
                        Action.UNLINK -> onUnLinkTokyoGasClicked()

                        else -> {}
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val data = SettingData.sharedInstance()

        // Every changeable row is hidden first, and then exactly one branch below shows its rows.
        // onResume runs again after returning from the link, sign-in or unlink screens, so rows
        // shown for the old state would otherwise stay visible.
        itemLink.visibility = View.GONE
        itemSignIn.visibility = View.GONE
        itemFetch.visibility = View.GONE
        itemTermsOfUse.visibility = View.GONE
        groupUnlink.visibility = View.GONE

        // The order of the branches matters. A signed-in user with auth sees fetch, terms and
        // unlink. A signed-in user without auth sees only link. Anyone not signed in sees only
        // sign-in.
        when {
            data.isSignedIn() && data.hasMyTokyoGasAuth() -> {
                itemFetch.visibility = View.VISIBLE
                itemTermsOfUse.visibility = View.VISIBLE
                groupUnlink.visibility = View.VISIBLE
            }
            data.isSignedIn() -> itemLink.visibility = View.VISIBLE
            else -> itemSignIn.visibility = View.VISIBLE
        }
    }

    private fun onTutorialClicked() {
        EventTracker.Event.MyTokyoGasSettingsOpenMyTokyoGasTutorial().send()

        startActivity(
            TutorialActivity.newIntent(this, TutorialActivity.TutorialType.MYTOKYOGAS,  !SettingData.sharedInstance().myTokyoGasTutorialIsPassed)
        )
    }

    /**
     * 現在連携しているサービスがmyTOKYOGAS連携と同時に使用できるかチェックする.
     * 使用できない場合は警告ダイアログを出して true を返す.
     */
    private fun hasOtherLinkage(): Boolean {
        // 他のサービスと同時連携できない場合はエラーダイアログを出力する。
        if (SettingData.sharedInstance().hasConflictingAuthWith("mytokyogas")) {
            // The method returns true as soon as the dialog is shown, and only the OK tap closes
            // the screen. So the caller's link flow stops even before the user responds.
            AlertDialogFragment().apply {
                show(supportFragmentManager,
                     this@MyTokyoGasSettingsActivity.resources.getString(R.string.dialog_title_error),
                     this@MyTokyoGasSettingsActivity.resources.getString(R.string.linkage_excludes_error, "他サービス", "myTOKYOGAS"),
                     AlertDialogFragment.BUTTON_ID_OK)
                setClickListener { alertDialogFragment, _ ->
                    alertDialogFragment.dismiss()
                    finish()
                }
            }
            return true
        }
        return false
    }

    private fun onLinkTokyoGasClicked() {
        if (OwnershipDataSet.dataSet().hasPendingUpdate(this)) {
            AlertDialogFragment().showPendingDialog(this, pendingCallback())
            return
        }

        if (hasOtherLinkage()) return

        EventTracker.Event.MyTokyoGasSettingsOpenLink().send()

        // Linking first goes through the terms-of-use screen, which is told that LINK comes next.
        startActivityForResult(MyTokyoGasTermsOfUseActivity.newIntent(this, MyTokyoGasTermsOfUseActivity.NextActivity.LINK), REQCODE_MYTOKYOGAS_LINK)
    }

    private fun onSignInByTokyoGasClicked() {
        if (OwnershipDataSet.dataSet().hasPendingUpdate(this)) {
            AlertDialogFragment().showPendingDialog(this, pendingCallback())
            return
        }

        EventTracker.Event.MyTokyoGasSettingsOpenSignIn().send()

        val intent = AuthSelectActivity.newIntent(this,
            AuthSelectActivity.Mode.MTG_ONLY, // 「myTOKYOGASのみ」を選択
            AuthSelectActivity.Action.SIGNIN)
        startActivityForResult(intent, REQCODE_MYTOKYOGAS_SIGN_IN)
    }

    private fun onUnLinkTokyoGasClicked() {
        if (OwnershipDataSet.dataSet().hasPendingUpdate(this)) {
            AlertDialogFragment().showPendingDialog(this, pendingCallback())
            return
        }

        EventTracker.Event.MyTokyoGasSettingsOpenUnlink().send()
        startActivity(MyTokyoGasAuthActivity.newIntentForUnlink(this))
    }

    private fun onTermsOfUse() {
        // The request is asynchronous. On success the body and content_type fields are passed on,
        // blank when absent. If the response is ok but resultAsJson is null, nothing opens. On
        // failure, it.error is shown in an error dialog.
        NetworkManager.getRequestWithURL(ApplicationData.sharedInstance().apiMyTokyoGasTermsOfUseUrl(), NetworkManager.Payload()) {
            if (it.ok()) {
                it.resultAsJson?.let { json ->
                    startActivity(
                        FullScreenTextActivity.newIntent(
                            this, applicationContext.resources.getString(R.string.item_mytokyogas_menu_terms_of_use),
                            json.getStringOrBlank("body"),
                            json.getStringOrBlank("content_type")
                        )
                    )
                }
            } else {
                AlertDialogFragment.showErrorDialog(
                    supportFragmentManager,
                    resources.getString(R.string.dialog_title_error),
                    it.error,
                    null
                )
            }
        }
    }

    /**
     * Unlike link, sign-in and unlink, this opens the update screen directly, with no
     * pending-update check.
     */
    private fun onFetchProductClicked() {
        EventTracker.Event.MyTokyoGasSettingsOpenUpdate().send()
        startActivity(MyTokyoGasWebContentActivity.newIntentForUpdate(this))
    }

    /**
     * TopActivity に遷移する pendingCallback 関数を返す.
     */
    private fun pendingCallback(): () -> Unit {
        // The returned lambda holds this activity. It starts TopActivity and then finishes this
        // screen, so this screen does not stay in the back stack behind TopActivity.
        return {
            startActivity(TopActivity.newIntent(this))
            finish()
        }
    }
}
