/*
 * Moves to the user profile only when OK was clicked. The alert is dismissed for any button, after
 * that move.
 */
package com.evvaren.instructionmanualapp

import com.evvaren.instructionmanualapp.common.AlertDialogFragment

internal class ProfileRegistrationAlertHandler(
    private val activity: TopActivity
) : (AlertDialogFragment, Int) -> Unit {
    override fun invoke(alert: AlertDialogFragment, clickedId: Int) {
        if (clickedId == AlertDialogFragment.BUTTON_ID_OK) {
            activity.moveUserProfile()
        }
        alert.dismiss()
    }
}
