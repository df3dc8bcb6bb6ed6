/*
 * Displays one photo full-screen with a title and, for owned photos, a menu offering deletion,
 * then reports the user's choice back to the caller. Callers build the launch intent with
 * newIntent or newIntentForUrl, and read the result with isPhotoExtractActivityResult and
 * getResult, which share the companion's extra keys. The result reuses the launch intent and adds
 * a mode marker, the action string and the photo index. It is always sent with RESULT_OK, and
 * cancelling is signalled through the action instead.
 */
package com.evvaren.instructionmanualapp.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.dataset.OwnershipPhotoSet
import com.evvaren.instructionmanualapp.util.EventTracker

class PhotoExtractActivity : EventTracker.GATrackingAppCompatActivity() {

    /**
     * str is the value written into the result extra and matched back in getResult.
     */
    enum class Action(val str: String) {
        DELETE_PHOTO("delete_photo"),
        TAKE_PICTURE("take_picture"),
        CHOOSE_GALLERY("choose_gallery"),
        CANCEL("cancel"),
    }

    class ActivityResult(val action: Action, val photoIndex: Int)


    companion object {
        private const val EXTRA_IMAGE_PATH = "imagePath"
        private const val EXTRA_LOCAL_IMAGE_PATH = "localImagePath"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_MODE = "mode"
        private const val EXTRA_ACTION = "action"
        private const val EXTRA_WITH_MENU = "withMenu"
        private const val EXTRA_PHOTO_INDEX = "photo_index"

        private const val MODE_THIS = "photo_extract_activity"

        /**
         * The remote URI is added only for a server photo that has one; otherwise onCreate falls
         * back to the local path.
         */
        fun newIntent(context: Context, item: OwnershipPhotoSet.Photo, title: String, index: Int): Intent {
            val intent = Intent(context, PhotoExtractActivity::class.java)

            if (item is OwnershipPhotoSet.ServerPhoto && item.uri != null) {
                intent.putExtra(EXTRA_IMAGE_PATH, item.uri.toString())
            }

            intent.putExtra(EXTRA_LOCAL_IMAGE_PATH, item.localPath)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_WITH_MENU, true)
            intent.putExtra(EXTRA_PHOTO_INDEX, index)

            return intent
        }

        /**
         * A null url becomes an empty string, so onCreate still takes the remote-loading branch;
         * no photo index is stored, so getResult reports -1.
         */
        fun newIntentForUrl(context: Context, url: String?, title: String): Intent {
            val imagePath = url ?: ""

            val intent = Intent(context, PhotoExtractActivity::class.java)
            intent.putExtra(EXTRA_IMAGE_PATH, imagePath)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_WITH_MENU, false)

            return intent
        }

        fun isPhotoExtractActivityResult(intent: Intent): Boolean {
            return intent.getStringExtra(EXTRA_MODE) == MODE_THIS
        }

        /**
         * An unknown or missing action maps to CANCEL; a missing index reads as -1.
         */
        fun getResult(intent: Intent): ActivityResult {
            val actionStr = intent.getStringExtra(EXTRA_ACTION)
            val photoIndex = intent.getIntExtra(EXTRA_PHOTO_INDEX, -1)
            return ActivityResult(Action.values().find { it.str == actionStr } ?: Action.CANCEL, photoIndex)
        }
    }


    private var mPhotoIndex: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ownership_photo_extract)

        val imageView = findViewById<ImageView>(R.id.imageView)

        val intent = intent

        val imagePath = intent.getStringExtra(EXTRA_IMAGE_PATH)
        val localImagePath = intent.getStringExtra(EXTRA_LOCAL_IMAGE_PATH)
        val title = intent.getStringExtra(EXTRA_TITLE)
        mPhotoIndex = intent.getIntExtra(EXTRA_PHOTO_INDEX, -1)
        val withMenu = intent.getBooleanExtra(EXTRA_WITH_MENU, false)

        if (withMenu) {
            findViewById<View>(R.id.menuExtractPhoto).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.menuExtractPhoto).visibility = View.GONE
        }

        val titleLabel = findViewById<View>(R.id.titleLabel) as TextView
        titleLabel.setText(title)

        // A remote path wins over a local one: the remote image loads at most 640x640, and the
        // local JPEG is resized to a 1920 width.
        if (imagePath != null) {
            val size = CacheManager.Size(640, 640)
            CacheManager.loadImage(imageView, imagePath, null, size)
        } else if (localImagePath != null) {
            val width = 1920
            imageView.setImageBitmap(OwnershipPhotoSet.loadResizedJpeg(localImagePath, width))
        }
    }



    /**
     * Reusing getIntent() sends the launch extras, including the photo index, back along with the
     * CANCEL action.
     */
    fun onCloseClicked(v: View) {
        val intent = getIntent()
        intent.putExtra(EXTRA_MODE, MODE_THIS)
        intent.putExtra(EXTRA_ACTION, Action.CANCEL.str)
        setResult(Activity.RESULT_OK, intent)
        finish()

    }

    fun onMenuClicked(v: View) {
        val alertDialogFragment = AlertDialogFragment()

        alertDialogFragment.setClickListener { alert: AlertDialogFragment, buttonId: Int ->
            alert.dismiss()
            // The item flag marks a list-item tap, and masking it off leaves the item's position,
            // so the first item yields itemIndex 0. A Cancel tap only closes the dialog and keeps
            // the activity open.
            if (buttonId and AlertDialogFragment.BUTTON_ID_ITEMS != 0) {
                val itemIndex = buttonId and AlertDialogFragment.BUTTON_ID_ITEMS.inv()

                // Indexed by itemIndex, so its order must match items below; index 0 is
                // DELETE_PHOTO.
                val actions = arrayOf(Action.DELETE_PHOTO)

                val intent = getIntent()
                intent.putExtra(EXTRA_MODE, MODE_THIS)
                intent.putExtra(EXTRA_ACTION, actions[itemIndex].str)
                intent.putExtra(EXTRA_PHOTO_INDEX, mPhotoIndex)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        val items = arrayOf(
                applicationContext.resources.getString(R.string.ownership_photolist_delete_photo)
        )
        alertDialogFragment.show(supportFragmentManager, applicationContext.resources.getString(R.string.ownership_photolist_photo), items, AlertDialogFragment.BUTTON_ID_CANCEL)
    }
}
