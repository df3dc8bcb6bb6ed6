/*
 * Handles the server response to a content report. It dismisses the progress dialog and shows an
 * acknowledgement alert. On success the alert shows the server's message and a tracking event is
 * sent; on failure it shows a localized failure string.
 */
package com.evvaren.instructionmanualapp.productcontent

import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.util.EventTracker

internal class ContentsModificationResponseHandler(loadingDialog: InstructionManualActivity.ProgressAlert, activity: InstructionManualActivity, contentId: Long) : Function1<NetworkManager.Response, Unit> {

    private val loadingDialog = loadingDialog
    private val activity = activity
    private val contentId = contentId

    override fun invoke(response: NetworkManager.Response) {
        loadingDialog.dismiss()

        val ackAlert = AlertDialogFragment()
        // Whatever button is pressed, closing the acknowledgement closes the whole activity.
        ackAlert.setClickListener { alert: AlertDialogFragment, i: Int ->
            activity.finish()
        }

        val message = if (response.ok()) {
            // The message can be null if the result has no JSON body, so the alert may show only
            // its title.
            response.resultAsJson?.getStringOrBlank("message")
        } else {
            activity.applicationContext.resources.getString(R.string.instruction_manual_dialog_pdf_report_send_failed)
        }

        // The broken-link event is sent only for successful responses, so failed reports are not
        // counted.
        if (response.ok()) {
            val event = EventTracker.Event.ContentsReportBrokenLink(contentId)
            event.send()
        }
        ackAlert.show(activity.supportFragmentManager, activity.applicationContext.resources.getString(R.string.instruction_manual_dialog_title), message, AlertDialogFragment.BUTTON_ID_OK)
    }
}
