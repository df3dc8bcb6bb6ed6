/*
 * Completion and progress callback for a PDF download. It unlocks the path, then loads the PDF or
 * falls back to a web page or an alert.
 */
package com.evvaren.instructionmanualapp.productcontent

import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.radaee.reader.PDFLayoutView
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.model.ProductContent

internal class PdfDownloadCallback(pdfPath: String, progressLayout: RelativeLayout, activity: InstructionManualActivity, content: ProductContent, contentsView: PDFLayoutView, loadingProgressView: ProgressBar) : FileDownload.OnCompleteCallback {

    private val pdfPath = pdfPath
    private val progressLayout = progressLayout
    private val activity = activity
    private val content = content
    private val contentsView = contentsView
    private val loadingProgressView = loadingProgressView

    override fun onComplete(error: FileDownload.Error?) {
        // The path is unlocked first, on every outcome, so a failure still releases it.
        SettingData.sharedInstance().lockedPdfs.remove(pdfPath)
        if (error == null) {
            progressLayout.visibility = View.INVISIBLE

            // A nonzero result from loadPdf takes the same alert choice as a failed download.
            if (activity.loadPdf(content, pdfPath, contentsView) != 0) {
                // The dead-link alert appears only when both debugMode and reportContentEnabled
                // are on; otherwise the inquiry page alert is used.
                if (!SettingData.sharedInstance().debugMode || !SettingData.sharedInstance().reportContentEnabled) {
                    activity.showInquiryPageAlert(content)
                } else {
                    activity.showDeadLinkAlert(content.contentID)
                }
            }
        } else if (error.code == 100301) {
            // the content cannot be shown as a PDF, so open it as a web page instead
            val webContainerIntent = WebContentActivity.newIntentForContent(activity.applicationContext, content, activity.productId)
            activity.startActivity(webContainerIntent)
            // The activity finishes after handing off, so Back does not return to the empty PDF
            // screen.
            activity.finish()
        } else if (error.isDeadLink && SettingData.sharedInstance().debugMode && SettingData.sharedInstance().reportContentEnabled) {
            activity.showDeadLinkAlert(content.contentID)
        } else {
            activity.showInquiryPageAlert(content)
        }
    }

    override fun onProgress(aProgress: Int, aMaxProgress: Int) {
        // A negative maximum means the total size is unknown, so the bar spins indeterminately;
        // zero or more shows determinate progress.
        if (aMaxProgress >= 0) {
            loadingProgressView.isIndeterminate = false
            loadingProgressView.max = aMaxProgress
            loadingProgressView.progress = aProgress
        } else {
            loadingProgressView.isIndeterminate = true
        }
    }
}
