/*
 * Runs when the user answers the delete-confirmation dialog. It deletes the given ownership and
 * then has the activity refresh its ownership list.
 */
package com.evvaren.instructionmanualapp

import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.model.OwnershipWithProduct

internal class DeleteOwnershipConfirmHandler(
    private val ownership: OwnershipWithProduct,
    private val activity: TopActivity
) : (AlertDialogFragment, Int) -> Unit {
    override fun invoke(alertDialog: AlertDialogFragment, clickedId: Int) {
        alertDialog.dismiss()
        // The delete runs only when some BUTTON_ID_ITEMS bit is set and no other bit is set; any
        // other click just closes the dialog.
        if (clickedId and AlertDialogFragment.BUTTON_ID_ITEMS != 0
            && clickedId and AlertDialogFragment.BUTTON_ID_ITEMS.inv() == 0) {
            OwnershipDataSet.dataSet().deleteOwnership(ownership.ownership.ownershipId)
            activity.refreshOwnerships()
        }
    }
}
