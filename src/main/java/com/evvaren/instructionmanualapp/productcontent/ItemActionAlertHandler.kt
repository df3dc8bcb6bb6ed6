/*
 * Routes an item chosen in an action list to the activity's edit flow. It passes along the item's
 * index, the content and the bookmark position.
 */
package com.evvaren.instructionmanualapp.productcontent

import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.model.ProductContent

internal class ItemActionAlertHandler(activity: InstructionManualActivity, content: ProductContent, pos: Int) : Function2<AlertDialogFragment, Int, Unit> {

    private val activity = activity
    private val content = content
    private val pos = pos

    override fun invoke(alert: AlertDialogFragment, i: Int) {
        alert.dismiss()
        // List items are reported with BUTTON_ID_ITEMS bits set; ids without those bits, such as
        // cancel, do nothing.
        if ((i and AlertDialogFragment.BUTTON_ID_ITEMS) != 0) {
            // Clearing the flag bits leaves the plain index of the chosen item.
            val rawIndex = i and AlertDialogFragment.BUTTON_ID_ITEMS.inv()
            activity.doEdit(rawIndex, content, pos)
        }
    }
}
