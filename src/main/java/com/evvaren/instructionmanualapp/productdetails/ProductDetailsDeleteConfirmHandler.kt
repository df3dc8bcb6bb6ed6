/*
 * Handles the answer to the delete confirmation dialog. When the user confirms, it clears the
 * ownership's network device info and stores the updated ownership on the activity.
 */
package com.evvaren.instructionmanualapp.productdetails

import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.model.Ownership

internal class ProductDetailsDeleteConfirmHandler(private val alert: AlertDialogFragment, private val activity: ProductDetailsActivity, private val ownership: Ownership) : (AlertDialogFragment, Int) -> Unit {

    public override fun invoke(aAlert: AlertDialogFragment, result: Int): Unit {
        // Dismisses the dialog captured at construction rather than the aAlert argument.
        alert.dismiss()
        if (result == AlertDialogFragment.BUTTON_ID_YES) {
            // The key is overwritten with an empty JSON object instead of being removed.
            activity.mOwnership = OwnershipDataSet.dataSet().updateOwnershipWithJSONObject(ownership, "network_device_info", SafeJSONObject.Builder().build())
        }
    }
}
