/*
 * When the alert completes, switches the activity to the named tab, but only for "tab_added"
 * alerts whose tab name is not null.
 */
package com.evvaren.instructionmanualapp

import com.evvaren.instructionmanualapp.model.AlertMessage

internal class TabAddedAlertListener(
    private val alertMessage: AlertMessage,
    private val activity: TopActivity
) : AlertManager.Listener {
    override fun onComplete() {
        if (alertMessage.type == "tab_added") {
            alertMessage.tabName?.let {
                activity.switchToTab(it)
            }
        }
    }
}
