/*
 * Resizes a picked image, saves it as a JPEG at a given path and uploads it, and deletes the
 * stored photo after the user confirms. Both requests go through
 * APICommunicator.switchAccountWithURL with a progress message, a success callback and a failure
 * callback. The success callback shows a message and then runs the caller's update lambda, and the
 * failure callback shows an error message. For an upload the bitmap is encoded twice: once to
 * documentPath and once into a MemoryFile whose stream becomes the "file" part of the payload. The
 * object holds no state between calls.
 */
package com.evvaren.instructionmanualapp.common

import android.graphics.Bitmap
import android.net.Uri
import android.os.MemoryFile
import android.provider.MediaStore
import androidx.fragment.app.FragmentActivity
import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.dataset.OwnershipPhotoSet
import com.evvaren.instructionmanualapp.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object SyncPhotoCommunicator {

    private const val TAG = "SyncPhotoCommunicator"

    private val mPictureUri = null as Uri?

    fun uploadPhoto(activity: FragmentActivity, uri: Uri, documentPath: String, uploadApiUrl: String, update: () -> Unit) {
        // アップロードするファイルが適切なサイズになるようにリサイズ
        // 縦横ともに最大1920 に制限
        val cursor = activity.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
        var bitmap = null as Bitmap?
        if (cursor?.moveToFirst() == true) {
            // The image is resized only when the content query returns at least one row; the
            // queried column itself is never read.
            bitmap = OwnershipPhotoSet.loadResizedJpeg(activity.applicationContext, uri, 1920)
            if(bitmap != null){
                try {
                    // The resized image is written to documentPath at quality 100. A write failure
                    // is only printed, so the upload below still goes ahead.
                    val outJpg = FileOutputStream(File(documentPath))
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outJpg)
                    outJpg.close()
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        val path = uri.toString()
        // The bitmap is null when the cursor is null or empty, or when resizing fails; the method
        // then returns with only a log line, so no dialog appears and update never runs.
        if(bitmap == null){
            Log.e(TAG, "Failed to get resized bitmap from path $path")
            return
        }

        try {
            // The memory file is sized by byteCount, the raw pixel size of the bitmap; for
            // example, 1920×1080 at 4 bytes per pixel gives 8,294,400 bytes.
            val memoryFile = MemoryFile(null, bitmap.byteCount)
            val outMemory = memoryFile.outputStream
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outMemory)
            outMemory.close()

            // The payload has a single "file" part that carries the uri string as its name, the
            // memory file's stream as its content and the image/jpeg type.
            APICommunicator.switchAccountWithURL(uploadApiUrl, NetworkManager.Payload().also{
                it.put("file", NetworkManager.UploadFile(path, memoryFile.inputStream, "image/jpeg"))
            }, activity, activity.getString(R.string.profile_photo_upload_message), {
                AlertDialogFragment().showMessageWithCloseButton(activity, activity.getString(R.string.profile_photo_upload_succeeded_message))
                update()
            }, { _, _ ->
                AlertDialogFragment().showMessageWithCloseButton(activity, activity.getString(R.string.profile_photo_upload_failed))
                true
            })
        }
        catch (e: IOException){
            // This is reached when allocating or writing the memory file throws; nothing is sent
            // and no dialog is shown.
            Log.e(TAG, "Failed to alloc memory file for save resized bitmap from path $path")
            e.printStackTrace()
        }
    }

    fun deletePicture(activity: FragmentActivity, deleteApiUrl: String, update: () -> Unit) {
        // The dialog offers both Cancel and OK, with the button flags combined by bitwise or.
        AlertDialogFragment().also { dialog ->
            dialog.show(activity.supportFragmentManager, activity.getString(R.string.profile_photo_delete_title),
                activity.getString(R.string.profile_photo_delete_confirm_message),
                AlertDialogFragment.BUTTON_ID_CANCEL or AlertDialogFragment.BUTTON_ID_OK)
            dialog.setClickListener { alert, buttonID ->
                // 画像削除(APIでフォト削除通知)
                if (buttonID == AlertDialogFragment.BUTTON_ID_OK) {
                    // A delete request sends an empty payload; the URL alone identifies the
                    // action.
                    APICommunicator.switchAccountWithURL(deleteApiUrl, NetworkManager.Payload(), activity, activity.getString(R.string.profile_photo_delete_message), {
                        AlertDialogFragment().showMessageWithCloseButton(activity, activity.getString(R.string.profile_photo_delete_succeeded))
                        update()
                    }, { _, _ ->
                        AlertDialogFragment().showMessageWithCloseButton(activity, activity.getString(R.string.profile_photo_delete_failed))
                        true
                    })
                }
                // The dialog is dismissed for either button, after the delete request has been
                // started on OK.
                alert.dismiss()
            }
        }
    }
}
