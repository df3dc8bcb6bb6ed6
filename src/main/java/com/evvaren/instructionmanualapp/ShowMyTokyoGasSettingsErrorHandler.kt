/*
 * Error callback: it dismisses the loading dialog and then shows the error's message in a new
 * alert that has a close button.
 */
package com.evvaren.instructionmanualapp

import com.evvaren.instructionmanualapp.common.AlertDialogFragment

internal class ShowMyTokyoGasSettingsErrorHandler(
    private val loadingDialog: AlertDialogFragment,
    private val activity: TopActivity
) : (NetworkManager.Error) -> Unit {
    override fun invoke(error: NetworkManager.Error) {
        loadingDialog.dismiss()
        AlertDialogFragment().showMessageWithCloseButton(activity, error.message)
    }
}
