/*
 * Success callback: it dismisses the loading dialog and then starts the settings activity for the
 * given action, using the intent from its newIntent factory.
 */
package com.evvaren.instructionmanualapp

import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.mytokyogas.MyTokyoGasSettingsActivity

internal class ShowMyTokyoGasSettingsAction(
    private val loadingDialog: AlertDialogFragment,
    private val activity: TopActivity,
    private val action: MyTokyoGasSettingsActivity.Action
) : () -> Unit {
    override fun invoke() {
        loadingDialog.dismiss()
        activity.startActivity(MyTokyoGasSettingsActivity.newIntent(activity, action))
    }
}
