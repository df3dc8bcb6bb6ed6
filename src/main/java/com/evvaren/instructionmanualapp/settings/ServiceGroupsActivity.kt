/*
 * Builds a settings screen that lists service programs and their actions, loaded from a server.
 * onCreate shows a loading dialog and posts a request to the service-groups URL. On success it
 * parses the "service_groups" JSON array into ServiceGroup objects and passes them to
 * makeServiceGroupsItems. On failure it shows an error dialog whose OK button closes the screen.
 * Each tapped item goes through openUrl.
 */
package com.evvaren.instructionmanualapp.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.UrlHandler
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.model.ServiceGroup
import com.evvaren.instructionmanualapp.productcontent.WebContentActivity

class ServiceGroupsActivity : SettingsBaseActivity () {
    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, ServiceGroupsActivity::class.java)
        }

        private const val TAG = "ServiceGroups"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(getString(R.string.settings_item_service_groups), false)

        addSpacer()

        val dialog = AlertDialogFragment()
        // The dialog has no buttons, so only the response callback below dismisses it.
        dialog.show(supportFragmentManager, resources.getString(R.string.message_dialog_title), resources.getString(R.string.web_content_loading), AlertDialogFragment.BUTTON_ID_NONE)
        NetworkManager.postRequestWithURL(ApplicationData.sharedInstance().serviceGroupsURL(), NetworkManager.Payload()) {response ->
            if (response.ok()) {
                dialog.dismiss()
                // If the response carries no JSON result, no items are added and the screen keeps
                // only the spacer.
                response.resultAsJson?.let {
                    it.getJSONArray("service_groups")?.let {array ->
                        makeServiceGroupsItems(array.toList {json -> ServiceGroup(json) })
                    }
                }
            } else {
                dialog.dismiss()
                // Tapping OK finishes the activity.
                showErrorDialog(response.error.message) {
                    finish()
                }
            }
        }
    }

    fun makeServiceGroupsItems(serviceGroups: List<ServiceGroup>) {
        // Adds one group cell per program of each service group; map is used only for its side
        // effects.
        serviceGroups.map {serviceGroup ->
            serviceGroup.programs.map { serviceProgram ->
                val groupCell = addGroup(serviceProgram.displayName)

                val contracts = serviceGroup.contractsOf(serviceProgram.name)
                // If none of the program's contracts is valid, the program's own actions are
                // listed under the not-enrolled label. Contract actions are added afterward either
                // way.
                val conversionJob = contracts.find { it.isValid }
                if (conversionJob == null) {
                    serviceProgram.actions.map { action ->
                        groupCell.addItem(resources.getString(R.string.service_groups_not_enrolled), action.name) {
                            openUrl(action.url)
                        }
                    }
                }
                contracts.map { contract ->
                    contract.actions.map { action ->
                        groupCell.addItem(contract.description, action.name) {
                            openUrl(action.url)
                        }
                    }
                }
            }
        }
    }

    fun showErrorDialog(errorMessage: String, callback: () -> Unit = {}) {
        val dialog = AlertDialogFragment()
        // The alert is dismissed before the callback runs.
        dialog.setClickListener {alert, _ ->
            alert.dismiss()
            callback()
        }
        dialog.show(supportFragmentManager, getString(R.string.dialog_title_error), errorMessage, AlertDialogFragment.BUTTON_ID_OK)
    }

    private fun openUrl(url: String) {
        val handler = UrlHandler(this)
        val uri = Uri.parse(url)
        // When hookTorisetsuUrl returns true, the handler has taken the URI; otherwise it opens in
        // WebContentActivity under the subscription-info title.
        if (!handler.hookTorisetsuUrl(uri)) {
            val intent = WebContentActivity.newIntent(this, Uri.parse(url), getString(R.string.service_groups_subscription_info))
            startActivity(intent)
        }
    }

}
