/*
 * Keeps a persistent queue of photo changes made on the device and not yet applied on the server:
 * photos the user added, stored as local JPEG files, and server photos the user removed. A list
 * for one ownership and type is built from the server's photo JSON, minus any queued deletions,
 * followed by the queued local photos. Each change rewrites the whole queue as one JSON file with
 * "creates" and "deletes" arrays, and that file is read back when the object is first used. After
 * an upload or a server-side deletion succeeds, the caller reports it through the committed
 * methods, which drop the queue entry and update OwnershipDataSet.
 */
package com.evvaren.instructionmanualapp.dataset

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object OwnershipPhotoSet {

    private val TAG = "OwnershipPhotoSet"

    /**
     * Local photos waiting for upload, in the order they were added. Entries are data classes, so
     * contains and remove compare ownershipId, type and path rather than identity.
     */
    val createdPhotos: ArrayList<CreatedPhoto> = arrayListOf<CreatedPhoto>()
    /**
     * Server photos removed on the device but not yet on the server. getPhotosOfType hides every
     * server photo that matches one of these.
     */
    val deletedPhotos: ArrayList<DeletedPhoto> = arrayListOf<DeletedPhoto>()

    /**
     * Runs once, when the singleton is first touched, so both lists reflect the saved file before
     * any method reads them.
     */
    init {
        this.load()
    }

    /**
     * Common view used by the display lists. Server photos give a download URL and no local path.
     * Local photos give a file URI and their path.
     */
    interface Photo {
        val type: String
        val uri: Uri?
        val localPath: String?
    }

    data class ServerPhoto (
        val ownershipId: Long,
        override val type: String,
        val id: Long,
    ) : Photo {
        constructor(ownershipId: Long, obj: SafeJSONObject) : this(ownershipId, obj.getStringOrBlank("type"), obj.getLongOrZero("id"))
        /**
         * Recomputed on each access from the ownership and photo ids.
         */
        override val uri: Uri
            get() = Uri.parse(ApplicationData.sharedInstance().apiOwnershipPhotoDownloadURLWithID(ownershipId, id))
        override val localPath: String?
            get() = null
    }

    data class CreatedPhoto (
        val ownershipId: Long,
        override val type: String,
        var path: String,
    ) : Photo {
        constructor(obj: SafeJSONObject) : this(obj.getLongOrZero("ownershipId"), obj.getStringOrBlank("type"), obj.getStringOrBlank("path"))

        fun json(): SafeJSONObject {
            val builder = SafeJSONObject.Builder()
            builder.put("ownershipId", this.ownershipId)
            builder.put("type", this.type)
            builder.put("path", this.path)
            return builder.build()
        }
        /**
         * Null once the file is gone, so callers must cope with a queued photo that has no image.
         */
        override val uri: Uri?
            get() {
                val file = File(this.path)
                if (file.exists()) {
                    return Uri.fromFile(file)
                } else {
                    return null
                }
            }
        override val localPath: String?
            get() = path

        /**
         * The Boolean result of File.delete is ignored, so a file that is already missing is not
         * an error here.
         */
        fun deleteFile() { File(this.path).delete() }
    }

    data class DeletedPhoto (
        val ownershipId: Long,
        val type: String,
        var id: Long,
    ) {
        constructor(obj: SafeJSONObject) : this(obj.getLongOrZero("ownershipId"), obj.getStringOrBlank("type"), obj.getLongOrZero("id"))

        fun json(): SafeJSONObject {
            val builder = SafeJSONObject.Builder()
            builder.put("ownershipId", this.ownershipId)
            builder.put("type", this.type)
            builder.put("id", this.id)
            return builder.build()
        }
    }

    /**
     * createPhotoSet sets single only for the "primary" group.
     */
    class Photos(var type: String, var photos: List<Photo>, var single: Boolean = false)

    @JvmStatic
    fun photoSet(): OwnershipPhotoSet { return this }

    /**
     * Also creates the ownership's photo directory if it is absent, so later files can be written
     * into it. Server photos come first, then local ones. When ownership.photos is null, only the
     * queued local photos of that type are returned.
     */
    fun getPhotosOfType(ownership: Ownership, type: String): ArrayList<Photo> {
        val result = arrayListOf<Photo>()
        val path = this.photosPath(ownership.ownershipId)
        val photosDir = File(path)
        if (!photosDir.exists()) {
            photosDir.mkdirs()
        }

        val photos = ownership.photos
        if (photos == null) {
            Log.d(TAG, "this product is deleted.")
        } else {
            for (json in photos) {
                val photo = OwnershipPhotoSet.ServerPhoto(ownership.ownershipId, json)
                if (photo.type == type) {
                    if (!this.isDeleted(photo)) {
                        result.add(photo)
                    }
                }
            }
        }

        // 未保存の写真を追加
        for (photo in this.createdPhotos) {
            if (photo.ownershipId == ownership.ownershipId) {
                if (photo.type == type) {
                    result.add(photo)
                }
            }
        }
        return result
    }

    /**
     * With primaryOnly the result holds only the primary group. Otherwise it holds six groups in a
     * fixed order, with primary always first.
     */
    fun createPhotoSet(ownership: Ownership, primaryOnly: Boolean = false): List<Photos> {
        val result = arrayListOf<Photos>()
        if (primaryOnly) {
            result.add(Photos("primary", this.photoSet().getPhotosOfType(ownership, "primary"), true))
        } else {
            result.add(Photos("primary", this.photoSet().getPhotosOfType(ownership, "primary"), true))
            result.add(Photos("receipt", this.photoSet().getPhotosOfType(ownership, "receipt")))
            result.add(Photos("warranty", this.photoSet().getPhotosOfType(ownership, "warranty")))
            result.add(Photos("memorial", this.photoSet().getPhotosOfType(ownership, "memorial")))
            result.add(Photos("closeup", this.photoSet().getPhotosOfType(ownership, "closeup")))
            result.add(Photos("installed", this.photoSet().getPhotosOfType(ownership, "installed")))
        }
        return result
    }

    /**
     * Counts photos in the six types that createPhotoSet lists, including queued local ones and
     * excluding queued deletions. Photos of any other type are not counted.
     */
    fun getPhotoCount(ownership: Ownership): Int {
        val photoSets = this.createPhotoSet(ownership)
        var count = 0
        for (photoSet in photoSets) {
            count += photoSet.photos.size
        }
        return count
    }

    /**
     * Decodes the source, applies its EXIF orientation, scales it so the longer side is at most
     * 1920 px, and writes it as JPEG at quality 100. If decoding fails or an exception is logged,
     * nothing is queued, but save still runs.
     */
    fun createPhoto(context: Context, srcUri: Uri, ownershipId: Long, type: String) {
        try {
            val reduceSize = 1920
            val bitmap = this.loadResizedJpeg(context, srcUri, reduceSize)
            if (bitmap != null) {
                val createdAt = Date()

                // The name is unique among existing files and among paths already in the queue.
                val newFile = File(createdPhotoPath(ownershipId, type, createdAt))

                FileOutputStream(newFile).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                }

                // The absolute path is stored so that the path comparison in createdPhotoPath
                // matches.
                this.createdPhotos.add(OwnershipPhotoSet.CreatedPhoto(ownershipId, type, newFile.absolutePath))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create photo ", e)
        }

        this.save()
    }

    /**
     * Server photos are only queued when both ids are positive. Local photos are dropped at once
     * together with their file, because the server never had them.
     */
    fun deletePhoto(photo: Photo) {
        if (photo is ServerPhoto) {
            if (photo.ownershipId > 0 && photo.id > 0) {
                this.deletedPhotos.add(DeletedPhoto(photo.ownershipId, photo.type, photo.id))
            }
        } else if (photo is CreatedPhoto) {
            photo.deleteFile()
            this.createdPhotos.remove(photo)
        }
        this.save()
    }

    /**
     * Called with the server id once an upload has finished. If the photo is still queued, its
     * file and entry are removed. If it is no longer queued, the user deleted it during the
     * upload, so the new server photo is queued for deletion instead. In both cases the ownership
     * data gains the photo.
     */
    fun createdPhotoCommitted(photo: CreatedPhoto, id: Long) : ServerPhoto {
        if (this.createdPhotos.contains(photo)) {
            photo.deleteFile()
            this.createdPhotos.remove(photo)
        } else {
            this.deletedPhotos.add(DeletedPhoto(photo.ownershipId, photo.type, id))
        }
        this.save()

        // 商品を更新
        OwnershipDataSet.dataSet().addPhoto(photo.ownershipId, photo.type, id)

        return ServerPhoto(photo.ownershipId, photo.type, id)
    }

    /**
     * Removes the entry if present, persists the queue, then removes the photo from the ownership
     * data even if the entry was not in the queue.
     */
    fun deletedPhotoCommitted(photo: DeletedPhoto) {
        if (this.deletedPhotos.contains(photo)) {
            this.deletedPhotos.remove(photo)
        }
        this.save()
        OwnershipDataSet.dataSet().deletePhoto(photo.ownershipId, photo.id)
    }

    fun hasPendingPhotos(): Boolean {
        return this.createdPhotos.size > 0 || this.deletedPhotos.size > 0
    }

    /**
     * Drops every queued change for one ownership and deletes the local files. Iterator.remove is
     * used so that the lists can shrink while they are being walked.
     */
    fun deletePendingPhotos(ownershipId: Long) {
        val iterator = this.createdPhotos.iterator()
        while (iterator.hasNext()) {
            val photo = iterator.next()
            if (photo.ownershipId == ownershipId) {
                photo.deleteFile()
                iterator.remove()
            }
        }

        val iterator2 = this.deletedPhotos.iterator()
        while (iterator2.hasNext()) {
            val photo = iterator2.next()
            if (photo.ownershipId == ownershipId) {
                iterator2.remove()
            }
        }

        this.save()
    }

    private fun photosPath(ownershipId: Long) : String {
        return ApplicationData.sharedInstance().photosPathWithOwnershipID(ownershipId)
    }

    private fun createdPhotoPath(ownershipId: Long, type: String, date: Date): String {
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT)
        // The photos path and the file name are joined without a separator. The name has the form
        // type_yyyyMMddHHmmss.jpg, with _N added before .jpg when that name is already taken.
        val base = this.photosPath(ownershipId) + type + "_" + dateFormat.format(date)
        var path = base + ".jpg"
        var n = 1
        // Paths already in the queue are checked as well as files on disk. Example: if
        // primary_<time>.jpg is taken, primary_<time>_1.jpg is tried next, then _2, and so on.
        while (File(path).exists() || this.createdPhotos.any { it.path == File(path).absolutePath }) {
            path = base + "_" + n + ".jpg"
            n++
        }
        return path
    }

    /**
     * A queued deletion matches only when ownershipId, type and id are all equal.
     */
    private fun isDeleted(p: OwnershipPhotoSet.ServerPhoto): Boolean {
        return this.deletedPhotos.any { it.ownershipId == p.ownershipId && it.type == p.type && it.id == p.id }
    }

    /**
     * If the file cannot be opened, both lists stay as they are. The lists are cleared only after
     * the JSON has parsed, so a parse error leaves them unchanged and is only logged.
     */
    private fun load() {
        val path = ApplicationData.sharedInstance().pendingOwnershipPhotosPath()
        val file = try {
            FileInputStream(path)
        } catch (e: Exception) {
            null
        }
        if (file == null) {
            return
        }
        try {
            // available() is taken as the file length, and one read call fills the buffer.
            val bytes = ByteArray(file.available())
            file.read(bytes)
            file.close()
            val text = String(bytes)
            val obj = SafeJSONObject(text)
            this.createdPhotos.clear()
            obj.getJSONArray("creates")?.forEach { jsonObject ->
                this.createdPhotos.add(OwnershipPhotoSet.CreatedPhoto(jsonObject))
            }
            this.deletedPhotos.clear()
            obj.getJSONArray("deletes")?.forEach { jsonObject ->
                this.deletedPhotos.add(OwnershipPhotoSet.DeletedPhoto(jsonObject))
            }
        } catch(e: Exception) {
            Log.e(TAG, "load ", e)
        }
    }

    /**
     * Rewrites the whole file from both lists. A write error is only logged, so memory and file
     * can then differ until the next successful save.
     */
    private fun save() {
        val creates = SafeJSONArray.Builder().putIter(this.createdPhotos) { item -> item.json() }
        val deletes = SafeJSONArray.Builder().putIter(this.deletedPhotos) { item -> item.json() }

        val json = SafeJSONObject.Builder()
        json.put("creates", creates.build())
        json.put("deletes", deletes.build())

        try {
            val path = ApplicationData.sharedInstance().pendingOwnershipPhotosPath()
            val file = File(path)
            val writer = PrintWriter(BufferedWriter(FileWriter(file)))
            writer.write(json.toString())
            writer.close()
        } catch (e: Exception) {
            Log.e(TAG, "save ", e)
        }
    }

    /**
     * The URI is opened twice because decoding consumes the first stream, and ExifInterface needs
     * its own stream. If the second open yields null or the EXIF read throws IOException, the
     * full-size, unrotated bitmap is returned.
     */
    fun loadResizedJpeg(context: Context, uri: Uri, maxSize: Int): Bitmap? {
        val options = BitmapFactory.Options()

        var bitmap: Bitmap? = context.contentResolver.openInputStream(uri)?.use { inputStream ->
            BitmapFactory.decodeStream(inputStream, null, options)
        } ?: return null

        context.contentResolver.openInputStream(uri)?.use { exifStream ->
            try {
                val exif = ExifInterface(exifStream)
                bitmap = resizeJpeg(bitmap!!, options, exif, maxSize)
            } catch (e: IOException) {
            }
        }

        return bitmap
    }

    /**
     * Same steps as the URI variant, reading the file twice by path. An EXIF read failure returns
     * the unrotated, unscaled bitmap.
     */
    fun loadResizedJpeg(filePath: String, maxSize: Int): Bitmap? {
        val options = BitmapFactory.Options()

        val bitmap = BitmapFactory.decodeFile(filePath, options) ?: return null

        return try {
            val exif = ExifInterface(filePath)
            resizeJpeg(bitmap, options, exif, maxSize)
        } catch (e: IOException) {
            bitmap
        }
    }

    /**
     * Orientation and scale are added to one Matrix, and createBitmap applies both in a single
     * filtered pass. Sizes come from options.outWidth and outHeight, which match the bitmap
     * because it was decoded without subsampling.
     */
    private fun resizeJpeg(bitmap: Bitmap, options: BitmapFactory.Options, exif: ExifInterface, maxSize: Int): Bitmap {
        val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_UNDEFINED
        )

        val matrix = Matrix()

        // 1. EXIFデータに基づく回転・反転処理
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                // 左90度回転 + 水平フリップ
                matrix.postScale(-1f, 1f)
                matrix.postRotate(270f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                // 右90度回転 + 水平フリップ
                matrix.postScale(-1f, 1f)
                matrix.postRotate(90f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }

        // 元の画像サイズ
        val originalWidth = options.outWidth
        val originalHeight = options.outHeight

        var scaleRatio = 1.0f

        // 2. リサイズ（Matrixによるスケール変換）
        if (originalWidth > maxSize || originalHeight > maxSize) {
            // Uniform scale from the longer side. Example: with a 4000x3000 source and maxSize
            // 1920, the ratio is 4000/1920 ≈ 2.083, its inverse is 0.48, and the result is
            // 1920x1440, or 1440x1920 after a 90° rotation.
            val maxDimension = if (originalWidth > originalHeight) originalWidth else originalHeight
            scaleRatio = maxDimension.toFloat() / maxSize.toFloat()

            if (scaleRatio > 1.0f) {
                scaleRatio = 1 / scaleRatio
                matrix.postScale(scaleRatio, scaleRatio)
            }
        }

        // 3. Bitmapの新しい作成と返却
        val finalBitmap = Bitmap.createBitmap(
            bitmap,
            0,
            0,
            originalWidth,
            originalHeight,
            matrix,
            true
        )

        // An image with neither side above maxSize keeps its size and only gets the orientation
        // transform.
        return finalBitmap
    }
}
