/*
 * Shows an ownership's photos grouped by type in a list and lets the user add photos from the
 * camera or gallery, open them in PhotoExtractActivity, or delete them. onCreate decodes the
 * ownership JSON from the launch intent and asks OwnershipPhotoSet for the type groups kept in
 * mPhotos. PhotoListAdapter flattens each group into a label row, its photo rows and one trailing
 * slot row. Each group's type maps to a request code used for its camera, gallery and
 * PhotoExtractActivity launches alike, so onActivityResult finds the group again by that code and
 * stores or deletes the photo through OwnershipPhotoSet. Every change ends in updateImage, which
 * reloads each group's photos and redraws the list; the same refresh runs on resume and on a
 * PHOTO_UPDATED broadcast while resumed.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.common.PhotoExtractActivity
import com.evvaren.instructionmanualapp.dataset.OwnershipPhotoSet
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.util.EventTracker

/**
 * Launch it through newIntent and read its result with getResult; both sides use the
 * EXTRA_OWNERSHIP key, which is private to the companion.
 */
class OwnershipPhotoListActivity : EventTracker.GATrackingAppCompatActivity() {
    // Semantic types for the list items. These are a temp objects as they yield their
    // values to the view once used.
    class PhotoLabelParams(var type: String)
    /**
     * EmptyPhotoParams marks the slot of a group with no photos, DeleteButtonParams the slot of a
     * group flagged single, and AddButtonParams the slot of any other group; getView picks the
     * row's view by which of these getItem returns.
     */
    class EmptyPhotoParams(var type: String)
    class DeleteButtonParams(var type: String)
    class AddButtonParams(var type: String)

    // 1st custom type is a Photo, which directly implements an ownership photo.

    // 2nd custom type is a button action: the "Add Photo" button.
    class OwnershipPhotoAddButtonView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
        /**
         * The add-button layout's photo_view is the click target, so setClickListener attaches to
         * it rather than to the frame.
         */
        private var mPhotoView: ImageView
        init {
            val v = LayoutInflater.from(context).inflate(R.layout.ownership_photolist_add_button, this)
            mPhotoView = v.findViewById(R.id.photo_view)
        }
        fun setClickListener(l: View.OnClickListener) {
            mPhotoView.setOnClickListener(l)
        }
    }

    // 3rd custom type is the photo thumbnail view.
    class OwnershipPhotoListImageView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
        /**
         * Public so the inner ImageView can be reached from outside; setPhoto fills it either
         * through the cache loader or from a local file.
         */
        var mPhotoView: ImageView

        init {
            val v = LayoutInflater.from(context).inflate(R.layout.ownership_photolist_image_view, this)
            mPhotoView = v.findViewById(R.id.photo_view)
        }
        fun setPhoto(photo: OwnershipPhotoSet.Photo) {
            // Server photos with a URI go through CacheManager.loadImage, whose callback picks
            // FIT_CENTER when its flag reports an asynchronous load and CENTER_INSIDE otherwise,
            // then shows the view. Any other photo, including a server photo without a URI, is
            // decoded from localPath on the calling thread.
            if (photo is OwnershipPhotoSet.ServerPhoto && photo.uri != null) {
                CacheManager.loadImage(mPhotoView, photo.uri.toString(), null, null) { _, asyncTask ->
                    mPhotoView.scaleType = if (asyncTask) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_INSIDE
                    mPhotoView.visibility = View.VISIBLE
                }
            } else {
                val photoBitmap = BitmapFactory.decodeFile(photo.localPath)
                mPhotoView.setImageBitmap(photoBitmap)
            }
        }
    }

    private lateinit var ownership: Ownership
    /**
     * One entry per photo type group, set once in onCreate; updateImage replaces only each group's
     * photos list, never the groups themselves.
     */
    private var mPhotos: List<OwnershipPhotoSet.Photos> = mutableListOf<OwnershipPhotoSet.Photos>()

    /**
     * Request code saved by checkPermissions so that onRequestPermissionsResult can retry
     * takePicture for the same group.
     */
    private var mPictureRequestIndex = 0
    private lateinit var mPhotoListAdapter: PhotoListAdapter

    /**
     * MediaStore Uri created by takePicture; onActivityResult falls back to it when the result
     * carries no data Uri.
     */
    private var mPictureUri: Uri? = null
    /**
     * Registered only between onResume and onPause, so broadcasts sent while paused are missed;
     * the updateImage call in onResume covers that gap.
     */
    private val mReceiver : BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateImage()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ownershipphotolist)
        mPhotoListAdapter = PhotoListAdapter()
        val gridView = findViewById<ListView>(R.id.photoListView)
        gridView.adapter = mPhotoListAdapter

        val intent = intent

        // The !! makes the ownership extra a precondition: starting this screen without newIntent
        // throws here.
        val json = SafeJSONObject(intent.getStringExtra(EXTRA_OWNERSHIP)!!)
        ownership = Ownership(json)
        val primaryOnly = intent.getBooleanExtra(EXTRA_PRIMARY_ONLY, false)
        // primaryOnly goes to createPhotoSet to choose which groups appear; the adapter is
        // notified because it was attached before mPhotos was filled.
        mPhotos = OwnershipPhotoSet.photoSet().createPhotoSet(ownership, primaryOnly)
        mPhotoListAdapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()

        // Reloads photos each time the screen comes back, such as after the camera, gallery or
        // PhotoExtractActivity closes.
        updateImage()

        // Refresh the photos whenever they are updated.
        val filter = IntentFilter()
        filter.addAction("PHOTO_UPDATED")
        registerReceiver(mReceiver, filter)
    }

    override fun onPause() {
        super.onPause()
        // Must mirror the registration in onResume; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(mReceiver)
    }

    private inner class PhotoListAdapter : BaseAdapter() {

        /**
         * Each group takes its photos plus a label row and a slot row. Example: primary with 2
         * photos and receipt with none give (2+2)+(0+2) = 6 rows.
         */
        override fun getCount(): Int {
            var count = 0
            for (photos in mPhotos) {
                // Add the type name and button "slots"...
                count += photos.photos.size + 1 + 1
            }
            return count
        }

        /**
         * Walks the groups with pos as the first row of the current group. With the getCount
         * example, row 0 is the primary label, and rows 1 and 2 are its photos since both are
         * below 1+2. Row 3 is its slot. For row 5, the first group ends at pos 4 and the receipt
         * label takes 4. pos then becomes 5, no photos are skipped, and 5 matches the slot, giving
         * EmptyPhotoParams. Rows past the end give null.
         */
        override fun getItem(position: Int): Any? {
            var pos = 0
            for (photos in mPhotos) {
                // If first position, return a temp type name label object.
                if (position == pos++) {
                    return PhotoLabelParams(photos.type)
                }

                // If valid photo position, get substituted with a real photo.
                if (position < pos + photos.photos.size) {
                    return photos.photos[position - pos]
                }

                // Otherwise, account for photos and consider button position.
                pos += photos.photos.size
                if (position == pos) {
                    // An empty group offers an empty photo tile, a group flagged single gets
                    // DeleteButtonParams, and every other group gets an add button.
                    return if (photos.photos.size == 0) {
                        EmptyPhotoParams(photos.type)
                    } else if (photos.single) {
                        DeleteButtonParams(photos.type)
                    } else {
                        AddButtonParams(photos.type)
                    }
                }
                pos++
            }
            return null
        }

        /**
         * Row positions double as ids, so ids shift whenever a group's photo count changes.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * The list keeps separate recycling pools for view types 0 through 4, so getItemViewType
         * must stay inside that range.
         */
        override fun getViewTypeCount(): Int {
            return 5
        }

        /**
         * Maps items to the TYPE_ constants. DeleteButtonParams and null fall through to 0, shared
         * with TYPE_LABEL, and getView copes with this by reusing a convertView only when its
         * class matches the row.
         */
        override fun getItemViewType(position: Int): Int {
            when (getItem(position)) {
                is OwnershipPhotoSet.Photo -> return TYPE_PHOTO
                is PhotoLabelParams -> return TYPE_LABEL
                is EmptyPhotoParams -> return TYPE_EMPTY_PHOTO
                is AddButtonParams -> return TYPE_ADD_BUTTON
            }
            return 0
        }

        /**
         * Each branch reuses convertView only when it is the view class that branch builds, and
         * otherwise creates one on baseContext; rows of an unknown item type return convertView
         * unchanged.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            val item = getItem(position)
            if (item is PhotoLabelParams) {
                var reusedConvertView: TextView? = null
                if (convertView is TextView) {
                    reusedConvertView = convertView
                }
                val label = reusedConvertView ?:
                    TextView(baseContext)
                // Label padding comes from dimension resources, which are truncated to whole
                // pixels.
                label.setPadding(resources.getDimension(R.dimen.ownership_photo_margin_left).toInt(),
                    resources.getDimension(R.dimen.ownership_photo_margin_top).toInt(), 0, 0)
                label.text = getDisplayName(item.type)
                label.setTextColor(resources.getColor(R.color.ownership_photo_text_color))
                return label
            } else if (item is OwnershipPhotoSet.Photo) {
                var reusedConvertView: OwnershipPhotoListImageView? = null
                if (convertView is OwnershipPhotoListImageView) {
                    reusedConvertView = convertView
                }
                val photoView = reusedConvertView ?:
                    OwnershipPhotoListImageView(baseContext, null)
                photoView.setPhoto(item)
                // Tapping opens PhotoExtractActivity with the photo's index in its group, under
                // the group's request code so that the result can be matched back in
                // onActivityResult.
                photoView.setOnClickListener { view ->
                    startActivityForResult(
                        PhotoExtractActivity.newIntent(applicationContext, item,
                            getDisplayName(item.type), getPhotoIndex(item)),
                        getRequestCode(item.type))
                }
                // Returning true consumes the long press.
                photoView.setOnLongClickListener { view ->
                    requestDelete(item)
                    true
                }
                return photoView
            } else if (item is EmptyPhotoParams) {
                var reusedConvertView: OwnershipPhotoListImageView? = null
                if (convertView is OwnershipPhotoListImageView) {
                    reusedConvertView = convertView
                }
                val photoView = reusedConvertView ?:
                    OwnershipPhotoListImageView(baseContext, null)
                // An empty group's tile opens the take-or-choose dialog for that group's request
                // code.
                photoView.setOnClickListener { requestImage(getRequestCode(item.type)) }
                return photoView

            } else if (item is AddButtonParams) {
                var reusedConvertView: OwnershipPhotoAddButtonView? = null
                if (convertView is OwnershipPhotoAddButtonView) {
                    reusedConvertView = convertView
                }
                val addButtonView = reusedConvertView ?:
                    OwnershipPhotoAddButtonView(baseContext, null)
                addButtonView.setClickListener { requestImage(getRequestCode(item.type)) }
                return addButtonView
            } else if (item is DeleteButtonParams) {
                // Single-photo types show an empty placeholder layout.
                var reusedConvertView: FrameLayout? = null
                if (convertView is FrameLayout) {
                    reusedConvertView = convertView
                }
                val emptyLayout = reusedConvertView ?:
                    FrameLayout(baseContext, null)
                return emptyLayout
            }
            return convertView
        }
    }

    /**
     * Type strings map to request codes 0 to 6. An unknown type gives -1, which matches no group
     * in onActivityResult.
     */
    fun getRequestCode(type: String): Int {
        when (type) {
            "primary" -> return REQCODE_PRIMARY_IMAGE
            "receipt" -> return REQCODE_RECEIPT_IMAGE
            "warranty" -> return REQCODE_WARRANTY_IMAGE
            "memorial" -> return REQCODE_MEMORIAL_IMAGE
            "closeup" -> return REQCODE_CLOSEUP_IMAGE
            "installed" -> return REQCODE_INSTALLED_IMAGE
            "machine" -> return REQCODE_MACHINE_IMAGE
        }
        return -1
    }

    /**
     * Unknown types are shown as the raw type string.
     */
    fun getDisplayName(type: String): String {
        when (type) {
            "primary" -> return resources.getString(R.string.ownership_photoset_primary)
            "receipt" -> return resources.getString(R.string.ownership_photoset_receipt)
            "warranty" -> return resources.getString(R.string.ownership_photoset_warranty)
            "memorial" -> return resources.getString(R.string.ownership_photoset_memorial)
            "closeup" -> return resources.getString(R.string.ownership_photoset_closeup)
            "installed" -> return resources.getString(R.string.ownership_photoset_installed)
            "machine" -> return resources.getString(R.string.ownership_photoset_machine)
        }
        return type
    }

    /**
     * Looks the photo up by identity across all groups and returns its index within its own group,
     * or -1 if no group holds that exact object.
     */
    private fun getPhotoIndex(photo : OwnershipPhotoSet.Photo) : Int {
        for (photos in mPhotos) {
            for ((indx, p) in photos.photos.withIndex()) {
                if (p === photo) {
                    return indx
                }
            }
        }
        return -1
    }

    /**
     * Sends the ownership JSON back with RESULT_OK and closes. The view argument is ignored, so
     * onBackPressed passes null.
     */
    fun onReturnClicked(view: View?) {
        val intent = Intent()
        intent.putExtra(EXTRA_OWNERSHIP, SafeJSONObject.Builder(ownership.json).toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Back finishes through onReturnClicked with RESULT_OK, so the caller receives the ownership
     * whichever way the screen is left.
     */
    override fun onBackPressed() {
        onReturnClicked(null)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the camera permission request is handled. When every result is granted, the capture
        // is retried for the group saved in mPictureRequestIndex.
        if (requestCode == DO_TAKE_PICTURE_PERMS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            var cAllGranted = true
            for (result in grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    cAllGranted = false
                    break
                }
            }
            if (cAllGranted) {
                takePicture(mPictureRequestIndex)
            }
        }
    }

    /**
     * The dialog's single item has index 0. The listener acts only when the BUTTON_ID_ITEMS bit is
     * set and the remaining bits equal that index; Cancel and other buttons just dismiss.
     */
    private fun requestDelete(photo: OwnershipPhotoSet.Photo) {
        val deleteAction = 0
        val fragment = AlertDialogFragment()
        fragment.setClickListener { alert, option ->
            alert.dismiss()
            if (option and AlertDialogFragment.BUTTON_ID_ITEMS != 0) {
                when (option and AlertDialogFragment.BUTTON_ID_ITEMS.inv()) {
                    deleteAction -> {
                        // Delete the selected picture.
                        deletePicture(photo)
                    }
                }
            }
        }

        val options = arrayOf(this.applicationContext.resources.getString(R.string.ownership_photolist_delete_photo))
        val title = this.applicationContext.resources.getString(R.string.ownership_photolist_photo)
        fragment.show(supportFragmentManager, title, options, AlertDialogFragment.BUTTON_ID_CANCEL)
    }

    /**
     * Item 0 is take photo and item 1 is choose from gallery, matching the order of options below;
     * aRequest is passed on to whichever launcher runs.
     */
    private fun requestImage(aRequest : Int) {
        val takePictureAction = 0
        val chooseFromGalleryAction = 1

        val fragment = AlertDialogFragment()
        fragment.setClickListener { alert, option ->
            alert.dismiss()
            if (option and AlertDialogFragment.BUTTON_ID_ITEMS != 0) {
                when (option and AlertDialogFragment.BUTTON_ID_ITEMS.inv()) {
                    takePictureAction -> {
                        // Take a picture.
                        takePicture(aRequest)
                    }
                    chooseFromGalleryAction -> {
                        // Select a picture from the gallery.
                        choosePictureFromGallery(aRequest)
                    }
                }
            }
        }
        val options = arrayOf(
            this.applicationContext.resources.getString(R.string.ownership_photolist_take_photo),
            this.applicationContext.resources.getString(R.string.ownership_photolist_choose_gallery))
        val title = this.applicationContext.resources.getString(R.string.ownership_photolist_photo)
        fragment.show(supportFragmentManager, title, options, AlertDialogFragment.BUTTON_ID_CANCEL)
    }

    /**
     * Removes the photo through OwnershipPhotoSet, redraws the list, then logs the removal with
     * the product id and photo type.
     */
    private fun deletePicture(photo : OwnershipPhotoSet.Photo) {
        val photos = OwnershipPhotoSet.photoSet()
        photos.deletePhoto(photo)
        updateImage()

        val productId = ownership.productId
        val photoType = photo.type
        EventTracker.Event.OwnershipsRemovePhoto(productId, photoType).send()
    }

    /**
     * Returns true when it has just asked for permissions, in which case the caller must stop and
     * wait for onRequestPermissionsResult. Below Android M it returns false at once. When any one
     * permission is missing, the whole array is requested again.
     */
    private fun checkPermissions(permissions: Array<String>, aRequest : Int, requestCode: Int) : Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (permission in permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    mPictureRequestIndex = aRequest
                    requestPermissions(permissions, requestCode)
                    return true
                }
            }
        }
        return false
    }

    private fun takePicture(aRequest: Int) {
        // Check for necessary permissions.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf("android.permission.CAMERA")
        } else {
            arrayOf("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE")
        }
        if (checkPermissions(permissions, aRequest, DO_TAKE_PICTURE_PERMS_REQUEST_WRITE_EXTERNAL_STORAGE)) {
            // Ask for callback.
            return
        }

        // Take a picture.
        val fileName = System.currentTimeMillis().toString() + ".jpg"
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, fileName)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        mPictureUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

        //create new intent to capture an image with camera
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri)
        startActivityForResult(intent, aRequest)
    }

    private fun choosePictureFromGallery(aRequest: Int) {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_PICK
        startActivityForResult(intent, aRequest)
    }

    /**
     * Results other than RESULT_OK are ignored. A PhotoExtractActivity result is dispatched by its
     * action; any other result is treated as a camera or gallery image for the group whose request
     * code matches.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null && PhotoExtractActivity.isPhotoExtractActivityResult(intent)) {
                val result = PhotoExtractActivity.getResult(intent)
                when (result.action) {
                    PhotoExtractActivity.Action.DELETE_PHOTO -> {
                        // User requested deletion.
                        for (photos in mPhotos) {
                            // The group is found by request code, then the index sent back by
                            // PhotoExtractActivity is range-checked before deleting.
                            if (getRequestCode(photos.type) == requestCode) {
                                val indx = result.photoIndex
                                if (indx >= 0 && indx < photos.photos.size) {
                                    deletePicture(photos.photos[indx])
                                }
                            }
                        }
                    }

                    PhotoExtractActivity.Action.TAKE_PICTURE -> {
                        // User wants to take a picture.
                        takePicture(requestCode)
                    }
                    PhotoExtractActivity.Action.CHOOSE_GALLERY -> {
                        // User wants to choose a picture from the gallery.
                        choosePictureFromGallery(requestCode)
                    }
                    PhotoExtractActivity.Action.CANCEL -> {}
                }
            } else {
                // A gallery pick supplies the data Uri; with none, the camera Uri saved by
                // takePicture is used instead.
                var photoUri: Uri? = null
                photoUri = intent?.data

                // Check for picture uri.
                if (mPictureUri != null && null == photoUri) {
                    photoUri =  mPictureUri
                }
                if (photoUri != null) {
                    var photosType = ""
                    // Find the photo type for this request, then store the photo for the ownership.
                    for (photos in mPhotos) {
                        if (getRequestCode(photos.type) == requestCode) {
                            photosType = photos.type
                        }
                    }
                    // An empty photosType means no group matched the request code, so nothing is
                    // stored.
                    if ("" != photosType) {
                        val photos = OwnershipPhotoSet.photoSet()
                        // The photo is stored against the ownership id and group type, then the
                        // list is reloaded and the addition is logged.
                        photos.createPhoto(this@OwnershipPhotoListActivity, photoUri!!, ownership.ownershipId, photosType)
                        updateImage()

                        val productId = ownership.productId
                        EventTracker.Event.OwnershipsSetPhoto(productId, photosType).send()
                    }
                }
            }
        }
    }

    /**
     * Reads each group's photos fresh from OwnershipPhotoSet by type and redraws. It runs after
     * every add or delete, on resume and on PHOTO_UPDATED.
     */
    private fun updateImage() {
        // Update the photos.
        for (photos in mPhotos) {
            photos.photos = OwnershipPhotoSet.photoSet().getPhotosOfType(ownership, photos.type)
        }
        mPhotoListAdapter.notifyDataSetChanged()
    }

    /**
     * Result payload from getResult, holding the ownership rebuilt from the returned JSON.
     */
    class ActivityResult(val ownership: Ownership)

    companion object {
        const val TAG = "OwnershipPhotoListAct"

        private const val EXTRA_OWNERSHIP = "ownership"
        private const val EXTRA_PRIMARY_ONLY = "primaryOnly"

        /**
         * Request codes 0 to 6 identify a photo group and are reused for that group's camera,
         * gallery and PhotoExtractActivity launches.
         */
        private const val REQCODE_PRIMARY_IMAGE = 0
        private const val REQCODE_RECEIPT_IMAGE = 1
        private const val REQCODE_WARRANTY_IMAGE = 2
        private const val REQCODE_MEMORIAL_IMAGE = 3
        private const val REQCODE_CLOSEUP_IMAGE = 4
        private const val REQCODE_INSTALLED_IMAGE = 5
        private const val REQCODE_MACHINE_IMAGE = 6

        /**
         * View type ids returned by getItemViewType; they must stay below getViewTypeCount.
         */
        private const val TYPE_LABEL = 0
        private const val TYPE_PHOTO = 1
        private const val TYPE_EMPTY_PHOTO = 2
        private const val TYPE_ADD_BUTTON = 3

        /**
         * Serializes the ownership JSON into the extra that onCreate parses; primaryOnly defaults
         * to false.
         */
        fun newIntent(context: Context, ownership: Ownership, primaryOnly: Boolean = false): Intent {
            val intent = Intent(context, OwnershipPhotoListActivity::class.java)
            intent.putExtra(EXTRA_OWNERSHIP, SafeJSONObject.Builder(ownership.json).toString())
            intent.putExtra(EXTRA_PRIMARY_ONLY, primaryOnly)
            return intent
        }

        /**
         * Reads back the ownership JSON put by onReturnClicked; the !! throws if the extra is
         * absent.
         */
        fun getResult(intent: Intent): ActivityResult {
            val json = SafeJSONObject(intent.getStringExtra(EXTRA_OWNERSHIP)!!)
            val ownership = Ownership(json)

            return ActivityResult(ownership)
        }

        /**
         * Permission request code, numbered separately from the activity request codes above even
         * though it shares the value 1.
         */
        private const val DO_TAKE_PICTURE_PERMS_REQUEST_WRITE_EXTERNAL_STORAGE = 1
    }
}
