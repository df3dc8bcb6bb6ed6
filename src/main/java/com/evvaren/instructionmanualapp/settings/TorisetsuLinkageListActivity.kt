/*
 * Builds a settings screen that lists each linkage from SettingData, plus a button that opens
 * TorisetsuLinkageLinkActivity. Tapping a linkage opens a list dialog with one entry per
 * terms-of-use type and a final unlink entry. A terms entry fetches that text over NetworkManager
 * and shows it in FullScreenTextActivity. The unlink entry asks for confirmation first, then posts
 * the linkage id through APICommunicator.switchAccountWithURL, whose callback opens TopActivity's
 * owned view.
 */
package com.evvaren.instructionmanualapp.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.common.FullScreenTextActivity
import com.evvaren.instructionmanualapp.dataset.SettingData

class TorisetsuLinkageListActivity: SettingsBaseActivity() {
    companion object {
        private const val TAG = "TorisetsuLinkageListAct"

        fun newIntent(context: Context): Intent {
            return Intent(context, TorisetsuLinkageListActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(getString(R.string.torisetsu_linkage_list_title), false)

        addSpacer()
        val group = addGroup(getString(R.string.torisetsu_linkage_list_text))
        // The rows are built only here in onCreate, so they reflect SettingData's links at the
        // moment the screen is created.
        for (link in SettingData.sharedInstance().links) {
            group.addItem(link.displayName, "") {
                clickLinkageItem(link.id, link.displayName, link.termsOfUseTypes)
            }
        }

        addGroup().also {
            it.addItem(getString(R.string.torisetsu_linkage_list_input_button_name)) {
                startActivity(TorisetsuLinkageLinkActivity.newIntent(this))
            }
        }
    }

    private fun clickLinkageItem(id: Long, displayName: String, termsOfUseTypes: List<String>) {
        val dialog = AlertDialogFragment()
        dialog.setClickListener { d, which ->
            d.dismiss()
            // Item clicks carry the BUTTON_ID_ITEMS flag bits, and clearing those bits leaves the
            // zero-based row index. With two terms types, index 0 or 1 shows terms and index 2
            // unlinks.
            if (which and AlertDialogFragment.BUTTON_ID_ITEMS != 0) {
                val index = which and AlertDialogFragment.BUTTON_ID_ITEMS.inv()
                // Indices below the terms count map directly into termsOfUseTypes, and the one
                // right after them is the unlink row appended in labels.
                if (index < termsOfUseTypes.size) {
                    showTermsOfUse(termsOfUseTypes[index])
                } else if (index == termsOfUseTypes.size) {
                    clickUnlinkButton(id, displayName)
                }
            }
        }
        // The array is one longer than termsOfUseTypes so that the unlink label sits last,
        // matching the index test in the click listener.
        val labels = Array(termsOfUseTypes.size + 1) { l ->
            if (l == termsOfUseTypes.size) {
                applicationContext.resources.getString(R.string.torisetsu_linkage_list_unlink)
            } else {
                // Numbers are filled in only when there are several types. One type gives a blank
                // number, while three give "1", "2" and "3".
                val num = if (termsOfUseTypes.size > 1) "${l + 1}" else ""
                applicationContext.resources.getString(R.string.torisetsu_linkage_list_show_terms_of_use, num)
            }
        }
        dialog.show(
            supportFragmentManager,
            applicationContext.resources.getString(R.string.torisetsu_linkage_list_dialog_title),
            labels,
            AlertDialogFragment.BUTTON_ID_CANCEL
        )
    }

    fun showTermsOfUse(termsOfUseType: String) {
        val payload = NetworkManager.Payload()
        // The request URL is derived from the chosen terms type. A successful response whose JSON
        // is null opens nothing.
        NetworkManager.getRequestWithURL(ApplicationData.sharedInstance().apiClientsTermsOfUseURL(termsOfUseType), payload) { res: NetworkManager.Response ->
            if (res.ok()) {
                res.resultAsJson?.let {
                    val title = applicationContext.resources.getString(R.string.torisetsu_linkage_list_show_terms_of_use_title)
                    // Missing "body" or "content_type" keys are passed on as blank strings rather
                    // than failing.
                    startActivity(FullScreenTextActivity.newIntent(this, title, it.getStringOrBlank("body"), it.getStringOrBlank("content_type")))

                }
            } else {
                val dialog = AlertDialogFragment()
                dialog.show(
                    supportFragmentManager,
                    resources.getString(R.string.dialog_title_error),
                    res.error.message,
                    AlertDialogFragment.BUTTON_ID_OK
                )
                // Any button on the error dialog closes this whole activity, not only the dialog.
                dialog.setClickListener { _, _ ->
                    finish()
                }
            }
        }
    }

    fun clickUnlinkButton(id: Long, displayName: String) {

        val message =  String.format(
            applicationContext.resources.getString(R.string.torisetsu_linkage_unlink_dialog_message),
            displayName
        )
        val dialog = AlertDialogFragment()
        dialog.setAcceptButtonLabel(applicationContext.resources.getString(R.string.button_unlink))
        dialog.setDeclineButtonLabel(applicationContext.resources.getString(R.string.button_cancel))
        dialog.setClickListener { d, which ->
            d.dismiss()
            // Only the accept button, labelled as unlink, leads to the request; cancel just
            // dismisses.
            if (which == AlertDialogFragment.BUTTON_ID_OK) {
                unlink(id)
            }
        }
        dialog.show(
            supportFragmentManager,
            applicationContext.resources.getString(R.string.torisetsu_linkage_unlink_dialog_title),
            message,
            AlertDialogFragment.BUTTON_ID_OK or AlertDialogFragment.BUTTON_ID_CANCEL
        )
    }

    private fun unlink(id: Long) {
        val url = ApplicationData.sharedInstance().apiTorisetsuLinkageUnlinkUrl()
        val payload = NetworkManager.Payload()
        // The server identifies the linkage to remove by its id, sent as origin_id.
        payload.put("origin_id", id)
        // The processing message is handed to switchAccountWithURL, and the trailing lambda opens
        // TopActivity's owned view.
        APICommunicator.switchAccountWithURL(url, payload, this, applicationContext.resources.getString(R.string.torisetsu_linkage_unlink_processing_message), {
            startActivity(TopActivity.newIntentToOpenOwned(this))
        })
    }
}
