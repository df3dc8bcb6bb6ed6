/*
 * Shows the terms of use fetched from the server and records the user's acceptance. onCreate
 * requests the terms for ApplicationData.termsOfUseType and, on success, adds a TermsOfUseFragment
 * built from the response. When that fragment calls onComplete, the version is posted to the same
 * URL. The version is saved to SettingData and the activity finishes only after the server accepts
 * it. Back press finishes with agreed set to false unless modal is set.
 */
package com.evvaren.instructionmanualapp.tutorial

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.util.EventTracker

class TermsOfUseActivity : EventTracker.GATrackingAppCompatActivity(), TermsOfUseFragment.OnCompleteListener {
    companion object {
        private const val TAG = "TermsOfUseActivity"

        fun newIntent(context: Context): Intent {
            return Intent(context, TermsOfUseActivity::class.java)
        }
    }

    var modal = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_terms_of_use)

        val url = ApplicationData.sharedInstance().apiClientsTermsOfUseURL(
            ApplicationData.termsOfUseType
        )
        // A failed request or a response with no JSON adds no fragment, so only the bare layout is
        // shown.
        NetworkManager.getRequestWithURL(url, NetworkManager.Payload()) {
            if (it.ok()) {
                it.resultAsJson?.also { json ->
                    showFragment(
                        json.getStringOrBlank("version"),
                        json.getStringOrBlank("body"),
                        json.getStringOrBlank("content_type")
                    )
                }
            }
        }
    }

    private fun showFragment(version: String, body: String, contentType: String) {
        // newInstance takes body before version, which is the reverse of this method's parameter
        // order.
        val fragment = TermsOfUseFragment.newInstance(body, version, contentType, true)
        supportFragmentManager.beginTransaction()
            .add(R.id.container, fragment, null)
            .commit()
    }

    override fun onBackPressed() {
        if (!modal) {
            val intent = Intent()
            intent.putExtra("agreed", false)
            // The result code is RESULT_OK even on refusal, so the caller must read the agreed
            // extra.
            setResult(Activity.RESULT_OK, intent)
            this.finish()
        }
    }

    /*
     * callback
     */

    override fun onComplete(version: String?, action: String?) {
        // A null version returns without posting anything.
        version ?: return

        val param = NetworkManager.Payload().apply {
            put("terms_of_use_version", version)
        }

        NetworkManager.postRequestWithURL(
            ApplicationData.sharedInstance().apiClientsTermsOfUseURL(ApplicationData.termsOfUseType),
            param
        ) {
            if (it.ok()) {
                SettingData.sharedInstance().termsOfUseVersion = version
                // Finishes without calling setResult, so the caller gets Android's default
                // canceled result.
                finish()
            } else {
                val title = resources.getString(R.string.dialog_title_error)
                // On failure the activity stays open behind the dialog, and the user can agree
                // again to retry the post.
                AlertDialogFragment.showErrorDialog(supportFragmentManager, title, it.error, null)
            }
        }
    }

    override fun onAgreeChecked(version: String?, checked: Boolean) {

    }
}
