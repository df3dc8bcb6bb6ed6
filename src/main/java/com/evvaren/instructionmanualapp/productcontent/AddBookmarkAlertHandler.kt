/*
 * Handles the add-bookmark prompt. When OK is pressed, it adds a bookmark for the activity's
 * current page, titled with the dialog's text, and pushes the updated set to the bookmark list
 * adapter.
 */
package com.evvaren.instructionmanualapp.productcontent

import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.model.ProductContent

internal class AddBookmarkAlertHandler(content: ProductContent, activity: InstructionManualActivity) : Function2<AlertDialogFragment, Int, Unit> {

    private val content = content
    private val activity = activity

    override fun invoke(alert: AlertDialogFragment, i: Int) {
        alert.dismiss()
        if (i == AlertDialogFragment.BUTTON_ID_OK) {
            val bookmarks = content.bookmarks
            // If the content has no bookmark set, nothing is added and the list is left as it was.
            bookmarks?.apply {
                // A null edit string becomes an empty title.
                this.addWithTitle(alert.editString ?: "", activity.pageNumber, content.contentID)
                activity.bookmarkArrayAdapter.setBookmarkSet(this)
            }
        }
    }
}
