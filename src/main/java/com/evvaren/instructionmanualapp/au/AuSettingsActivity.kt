/*
 * Builds the au ID settings screen: one group holds the sign-in, link and unlink actions, of which
 * onResume shows only the one that fits the current state, and a second group opens the tutorial
 * and two terms-of-use pages. Each account action first asks OwnershipDataSet whether an update is
 * pending; if so, a dialog offers a return to TopActivity, and otherwise the click is tracked and
 * the matching flow starts. Linking is also refused when SettingData reports a conflicting auth
 * for another service. SettingData is the shared state that is read and written throughout, and
 * terms text is fetched with NetworkManager and shown full screen.
 */
package com.evvaren.instructionmanualapp.au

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

class AuSettingsActivity : SettingsBaseActivity() {
    companion object {
        private const val TAG = "AuSettingsActivity"

        /**
         * Request codes for the sign-in and link flows started with startActivityForResult; when
         * control returns, onResume recomputes which account item is visible.
         */
        private const val REQCODE_SIGNIN = 1
        private const val REQCODE_LINK = 2

        fun newIntent(context: Context): Intent {
            return Intent(context, AuSettingsActivity::class.java)
        }
    }

    /**
     * Created once in onCreate and toggled in every onResume, so they must stay lateinit rather
     * than be rebuilt.
     */
    private lateinit var itemSignIn: ItemView
    private lateinit var itemLink: ItemView
    private lateinit var itemUnlink: ItemView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On the first visit the tutorial opens before the flag is set, so onTutorialClicked still
        // reads false and passes true to TutorialActivity. The flag is then saved so later visits
        // skip the automatic launch.
        if (!SettingData.sharedInstance().auTutorialIsPassed) {
            onTutorialClicked()

            SettingData.sharedInstance().auTutorialIsPassed = true
            SettingData.sharedInstance().save()
        }

        setTitle(getString(R.string.au_settings_title), false)
        addSpacer()

        // サインイン・リンク・アンリンク
        var group = addGroup()
        itemSignIn = group.addItem(getString(R.string.au_settings_item_sign_in)) { onSignInClicked() }
        itemLink = group.addItem(getString(R.string.au_settings_item_link)) { onLinkClicked() }
        itemUnlink = group.addItem(getString(R.string.au_settings_item_unlink)) { onUnlinkClicked() }

        // チュートリアル、利用規約表示のメニュー
        group = addGroup()
        group.addItem(getString(R.string.au_settings_item_tutorial)) { onTutorialClicked() }

        group.addItem(getString(R.string.au_settings_item_terms_of_use)) { onAuTermsOfUse() }

        group.addItem(getString(R.string.au_settings_item_torisetsu_terms_of_use)) { onTorisetsuTermsOfUse() }
    }

    override fun onResume() {
        super.onResume()
        val settingData = SettingData.sharedInstance()
        // All three items are hidden first and then exactly one is shown. The branch order
        // matters: being signed in with au auth means linked, signed in without it offers linking,
        // and not signed in offers sign-in.
        itemSignIn.visibility = View.GONE
        itemLink.visibility = View.GONE
        itemUnlink.visibility = View.GONE
        if (settingData.isSignedIn() && settingData.hasAuAuth()) {
            // リンク済み
            itemUnlink.visibility = View.VISIBLE
        } else if (settingData.isSignedIn()) {
            // 未リンク
            itemLink.visibility = View.VISIBLE
        } else {
            // 未ログイン
            itemSignIn.visibility = View.VISIBLE
        }
    }

    fun onTutorialClicked() {
        EventTracker.Event.AuIdSettingsOpenAuIdTutorial().send()
        // The last argument is the negation of auTutorialIsPassed, so it is true only on the
        // automatic first-run launch from onCreate.
        startActivity(
            TutorialActivity.newIntent(this, TutorialActivity.TutorialType.AU, !SettingData.sharedInstance().auTutorialIsPassed)
        )
    }

    // 他サービスと連携済みの場合はエラーを表示して画面を閉じる
    fun hasOtherLinkage(): Boolean {
        // If a conflict exists, pressing OK dismisses the dialog and closes this screen. The true
        // result stops onLinkClicked from starting the link flow.
        if (SettingData.sharedInstance().hasConflictingAuthWith("au")) {
            val alert = AlertDialogFragment()
            alert.show(
                supportFragmentManager,
                resources.getString(R.string.dialog_title_error),
                resources.getString(R.string.linkage_excludes_error, "他サービス", "au ID"),
                AlertDialogFragment.BUTTON_ID_OK
            )
            alert.setClickListener { ad, _ ->
                ad.dismiss()
                finish()
            }
            return true
        }
        return false
    }

    fun onSignInClicked() {
        // A pending ownership update blocks account changes and shows a dialog wired to
        // pendingCallback instead.
        if (OwnershipDataSet.dataSet().hasPendingUpdate(this)) {
            AlertDialogFragment().showPendingDialog(this, pendingCallback())
        } else {
            EventTracker.Event.AuIdSettingsOpenSignIn().send()
            val intent = AuthSelectActivity.newIntent(this, AuthSelectActivity.Mode.AUID_ONLY, AuthSelectActivity.Action.SIGNIN)
            startActivityForResult(intent, REQCODE_SIGNIN)
        }
    }

    fun onLinkClicked() {
        if (OwnershipDataSet.dataSet().hasPendingUpdate(this)) {
            AlertDialogFragment().showPendingDialog(this, pendingCallback())
        } else if (!hasOtherLinkage()) {
            EventTracker.Event.AuIdSettingsOpenLink().send()
            // Linking goes through the au terms-of-use screen first, which is told to continue to
            // the link step.
            val intent = AuTermsOfUseActivity.newIntent(this, AuTermsOfUseActivity.NextActivity.LINK)
            startActivityForResult(intent, REQCODE_LINK)
        }
    }

    fun onUnlinkClicked() {
        if (OwnershipDataSet.dataSet().hasPendingUpdate(this)) {
            AlertDialogFragment().showPendingDialog(this, pendingCallback())
        } else {
            EventTracker.Event.AuIdSettingsOpenUnlink().send()
            startActivity(AuAuthActivity.newIntentForUnlink(this))
        }
    }

    /**
     * Returned as a lambda so the pending dialog can run it later; it opens TopActivity and then
     * finishes this activity.
     */
    private fun pendingCallback(): (() -> Unit) {
        return {
            startActivity(TopActivity.newIntent(this))
            finish()
        }
    }

    private fun onTermsOfUse(url: String) {
        // The response callback only acts on the outcome: an ok response with a JSON body opens
        // the text, an ok response without JSON does nothing, and a failed response shows an error
        // dialog.
        NetworkManager.getRequestWithURL(url, NetworkManager.Payload()) { response ->
            if (response.ok()) {
                val json = response.getResultAsJson()
                if (json != null) {
                    val context: Context = this
                    val title = applicationContext.resources.getString(R.string.au_terms_of_use_title)
                    val body = json.getStringOrBlank("body")
                    // A missing "body" becomes blank text, and a missing "content_type" falls back
                    // to "html".
                    val contentType = json.getStringOrNull("content_type") ?: "html"
                    startActivity(
                        FullScreenTextActivity.newIntent(context, title, body, contentType)
                    )
                }
            } else {
                AlertDialogFragment.showErrorDialog(supportFragmentManager, resources.getString(R.string.dialog_title_error), response.getError(), null)
            }
        }
    }

    /**
     * Both terms entries share onTermsOfUse and differ only in the URL they take from
     * ApplicationData.
     */
    fun onAuTermsOfUse() {
        onTermsOfUse(ApplicationData.sharedInstance().apiAuTermsOfUseUrl())
    }

    fun onTorisetsuTermsOfUse() {
        onTermsOfUse(ApplicationData.sharedInstance().apiAuTorisetsuTermsOfUseUrl())
    }
}
