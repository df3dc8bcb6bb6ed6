/*
 * Renames a bookmark from the edit dialog. The item at the captured index gets the dialog's text
 * as its title, the set is saved and the list adapter is refreshed. A rename event is tracked only
 * for PDF content.
 */
package com.evvaren.instructionmanualapp.productcontent

import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.PDFBookmarkSet
import com.evvaren.instructionmanualapp.model.ProductContent
import com.evvaren.instructionmanualapp.util.EventTracker

internal class DoEditAlertHandler(bookmarks: PDFBookmarkSet, targetPos: Int, activity: InstructionManualActivity, content: ProductContent): Function2<AlertDialogFragment, Int, Unit> {

    private val bookmarks = bookmarks
    private val targetPos = targetPos
    private val activity = activity
    private val content = content

    override fun invoke(alert: AlertDialogFragment, i: Int) {
        alert.dismiss()
        if (i == AlertDialogFragment.BUTTON_ID_EDIT) {
            // targetPos was captured when the dialog opened, so it must still be a valid index
            // into bookmarks at this point.
            val bookmarkItem = bookmarks.itemAtIndex(targetPos)
            bookmarkItem.title = alert.editString ?: ""
            // Saving happens before the adapter is refreshed, so the list shows the stored state.
            bookmarks.save()

            activity.bookmarkArrayAdapter.setBookmarkSet(bookmarks)

            // Only content whose type is exactly "pdf" is tracked; other types are renamed without
            // an event.
            if (content.type == "pdf") {
                val event = EventTracker.Event.ContentsRenamePdfBookmark(content.contentID, activity.pageNumber)
                event.send()
            }
        }
    }

}
