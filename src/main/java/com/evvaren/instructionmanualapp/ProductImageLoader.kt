/*
 * Picks one image source for a product view in a fixed order. It tries the ownership's first
 * primary photo from the server, then that photo's local file, then the product's image for the
 * variation, and finally defaultImage. Remote URLs go through CacheManager with the same fallback
 * image and size.
 */
package com.evvaren.instructionmanualapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.evvaren.instructionmanualapp.dataset.OwnershipPhotoSet
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.Product

object ProductImageLoader {
    @JvmStatic
    fun loadImage(
        imageView: ImageView,
        ownership: Ownership?,
        product: Product?,
        variationID: Long,
        defaultImage: Bitmap,
        size: CacheManager.Size?
    ) {
        ownership?.let { o ->
            val photoSet = OwnershipPhotoSet.photoSet()
            val photos: ArrayList<OwnershipPhotoSet.Photo> = photoSet.getPhotosOfType(o, "primary")
            // Only the first primary photo is tried. If it has neither a URI nor a local path, the
            // product image is used instead.
            if (!photos.isEmpty()) {
                val photo: OwnershipPhotoSet.Photo = photos.get(0)
                if (photo is OwnershipPhotoSet.ServerPhoto && photo.uri != null) {
                    CacheManager.loadImage(imageView, photo.uri?.toString(), defaultImage, size)
                    return
                }

                val localPath = photo.localPath
                if (localPath != null) {
                    // Decodes on the calling thread with no size option, unlike the CacheManager
                    // paths.
                    imageView.setImageBitmap(BitmapFactory.decodeFile(localPath))
                    return
                }
            }
        }

        product?.let { p ->
            CacheManager.loadImage(imageView, p.imageURLForVariation(variationID), defaultImage, size)
            return
        }
        imageView.setImageBitmap(defaultImage)
    }
}
