/*
 * Shows how much disk space the PDF content cache and the image cache use, in whole megabytes, and
 * lets the user delete either cache or both. onCreate builds the item rows and keeps the two size
 * rows in fields, then fills them in. Each delete handler first checks the directory size, then
 * shows a confirmation dialog. Only a press of the delete button clears the cache and recomputes
 * the affected label. Analytics events are sent once when the dialog is shown and once after
 * deletion.
 */
package com.evvaren.instructionmanualapp.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.model.ProductContent
import com.evvaren.instructionmanualapp.util.EventTracker
import java.io.File

class CacheSettingsActivity : SettingsBaseActivity() {

    /**
     * Assigned in onCreate before the first size refresh; calling a size setter earlier would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var itemPdfCacheUsed: ItemView
    private lateinit var itemImageCacheUsed: ItemView

    companion object {
        /**
         * Byte sizes are divided by this using integer division, so values round down: 1,572,864
         * bytes / 1,048,576 gives "1 MB", and anything under 1,048,576 bytes shows as "0 MB".
         */
        private const val MEGA = 1024L * 1024L

        fun newIntent(context: Context): Intent {
            return Intent(context, CacheSettingsActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(getString(R.string.title_cache_setting), false)
        addSpacer()

        var group = addGroup(getString(R.string.item_cache_category_pdf))
        // Starts with empty text, which setPDFCacheFileSize fills once all groups are built.
        itemPdfCacheUsed = group.addItem(getString(R.string.item_cache_used), "")
        group.addItem(getString(R.string.item_delete_cache)) { onDeletePDFCache(it) }

        group = addGroup(getString(R.string.item_cache_category_image))
        itemImageCacheUsed = group.addItem(getString(R.string.item_cache_used), "")
        group.addItem(getString(R.string.item_delete_cache)) { onDeleteOtherCache(it) }

        group = addGroup()
        group.addItem(getString(R.string.item_delete_all_cache)) { onDeleteAllCache(it) }

        setPDFCacheFileSize()
        setImageCacheFileSize()
    }

    private fun setPDFCacheFileSize() {
        // Reads the directory size again on every call, so after a clear the label shows whatever
        // is left on disk.
        val size = CacheManager.getDirSize(File(ApplicationData.sharedInstance().productContentsCachePath())) / MEGA
        itemPdfCacheUsed.text = "$size MB"
    }

    private fun setImageCacheFileSize() {
        val size = CacheManager.getDirSize(File(ApplicationData.sharedInstance().imagesCachePath())) / MEGA
        itemImageCacheUsed.text = "$size MB"
    }

    fun onDeletePDFCache(v: View) {
        val pdfCacheDir = File(ApplicationData.sharedInstance().productContentsCachePath())
        val size = CacheManager.getDirSize(pdfCacheDir)
        // An empty cache returns without a dialog or an event. A label of "0 MB" can still have up
        // to a megabyte behind it, so the dialog may still appear.
        if (size == 0L) {
            return
        }

        EventTracker.Event.SettingsDeleteAllPdfCacheConfirmation().send()
        val dialog = AlertDialogFragment()
        dialog.setClickListener { alert, id ->
            alert.dismiss()
            if (id == AlertDialogFragment.BUTTON_ID_DELETE) {
                ProductContent.clearPDFCache()
                setPDFCacheFileSize()
                EventTracker.Event.SettingsDeleteAllPdfCache().send()
            }
        }
        // The button flags are combined with a bitwise or, so both Cancel and Delete are offered.
        dialog.show(supportFragmentManager,
                applicationContext.resources.getString(R.string.setting_delete_pdf_cache_dialog_title),
                applicationContext.resources.getString(R.string.setting_delete_pdf_cache_dialog_message),
                AlertDialogFragment.BUTTON_ID_CANCEL or AlertDialogFragment.BUTTON_ID_DELETE)
    }

    fun onDeleteOtherCache(v: View) {
        val imageCacheDir = File(ApplicationData.sharedInstance().imagesCachePath())
        val size = CacheManager.getDirSize(imageCacheDir)
        // Same empty-cache early exit as the PDF handler, applied to the image directory.
        if (size == 0L) {
            return
        }

        EventTracker.Event.SettingsDeleteAllImageCacheConfirmation().send()
        val dialog = AlertDialogFragment()
        dialog.setClickListener { alert, id ->
            alert.dismiss()
            if (id == AlertDialogFragment.BUTTON_ID_DELETE) {
                CacheManager.clearImageCache()
                setImageCacheFileSize()
                EventTracker.Event.SettingsDeleteAllImageCache().send()
            }
        }
        dialog.show(supportFragmentManager,
                applicationContext.resources.getString(R.string.setting_delete_image_cache_dialog_title),
                applicationContext.resources.getString(R.string.setting_delete_image_cache_dialog_message),
                AlertDialogFragment.BUTTON_ID_CANCEL or AlertDialogFragment.BUTTON_ID_DELETE)
    }

    fun onDeleteAllCache(v: View) {
        val imageCacheDir = File(ApplicationData.sharedInstance().imagesCachePath())
        val pdfCacheDir = File(ApplicationData.sharedInstance().productContentsCachePath())

        // This returns only when both caches are empty. If either has bytes, the dialog appears
        // and both clears run.
        if (CacheManager.getDirSize(imageCacheDir) == 0L && CacheManager.getDirSize(pdfCacheDir) == 0L) {
            return
        }

        EventTracker.Event.SettingsDeleteCacheConfirmation().send()
        val dialog = AlertDialogFragment()
        dialog.setClickListener { alert, id ->
            alert.dismiss()
            if (id == AlertDialogFragment.BUTTON_ID_DELETE) {
                // Each label is refreshed right after its own cache is cleared, image first and
                // then PDF.
                CacheManager.clearImageCache()
                setImageCacheFileSize()
                ProductContent.clearPDFCache()
                setPDFCacheFileSize()

                // Sent only after both clears and both label refreshes have run.
                EventTracker.Event.SettingsDeleteCache().send()
            }
        }
        dialog.show(supportFragmentManager,
                applicationContext.resources.getString(R.string.setting_delete_cache_dialog_title),
                applicationContext.resources.getString(R.string.setting_delete_cache_dialog_message),
                AlertDialogFragment.BUTTON_ID_CANCEL or AlertDialogFragment.BUTTON_ID_DELETE)
    }
}
