/*
 * Binds one ownership row of a list, showing either a registered product or a still-processing
 * ownership with its progress. setOwnership picks the mode from whether a product is passed. With
 * a product it fills the name, model and manufacturer labels, syncs the icon strip and loads the
 * thumbnail. Without one it fills the caption labels and a progress drawable. Both modes then set
 * the row background and toggle infoLayout against captionLayout, and child views are looked up by
 * id on every call, so a recycled row can be rebound to another ownership or mode.
 */
package com.evvaren.instructionmanualapp.ownerships

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.ProductImageLoader
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.GenreIconView
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.Product

internal class OwnershipListItemView : RelativeLayout {
    constructor(context: Context) : super(context) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.ownershiplistviewview, this)
        // -1 is MATCH_PARENT, so each row spans the list width while its height comes from the
        // thumbnail height dimension, giving every row the same fixed height.
        this.layoutParams = AbsListView.LayoutParams(-1, resources.getDimension(R.dimen.ownership_list_view_view_image_height).toInt())
    }

    fun setOwnership(ownership: Ownership, product: Product?) {
        if (product != null) {
            // The model number is derived from the product together with this ownership's
            // variationID, so one product can show different numbers for different ownerships.
            val modelNumber = product.modelNumberWithVariation(ownership.variationID)
            val productName = product.name
            val ownershipName = ownership.name
            val nameLabel = this.findViewById<TextView>(R.id.nameLabel)
            run {
                if (nameLabel != null) {
                    // A non-empty ownership name takes precedence; an empty one falls back to the
                    // product name.
                    nameLabel.text = if (ownershipName != "") ownershipName else productName
                }
            }

            val modelNumberLabel = this.findViewById<TextView>(R.id.modelNumberLabel)
            run {
                if (modelNumberLabel != null) {
                    // When the ownership name fills the first label, the product name moves in
                    // front of the model number; e.g. ownership "Kitchen", product "Fridge", model
                    // "AB-1" gives "Kitchen" over "Fridge AB-1", while an empty ownership name
                    // gives "Fridge" over "AB-1".
                    modelNumberLabel.text =
                        if (ownershipName != "" && productName != "") productName + " " + modelNumber else modelNumber
                }
            }

            val manufacturerLabel = this.findViewById<TextView>(R.id.manufacturerLabel)

            run {
                if (manufacturerLabel != null) {
                    manufacturerLabel.text = product.manufacturer
                }
            }

            val iconsLayout = this.findViewById<LinearLayout>(R.id.iconsLayout)
            run {
                val icons = ownership.icons
                if (icons != null) {
                    // Existing icon views are reused: surplus children are removed first (5
                    // children and 3 icons removes 2 views starting at index 3), and missing ones
                    // are inflated in the loop below.
                    if (iconsLayout.childCount > icons.length()) {
                        iconsLayout.removeViews(
                            icons.length(),
                            iconsLayout.childCount - icons.length()
                        )
                    }

                    val n = icons.length()
                    for (i in 0 until n) {
                        val icon = icons.getJSONObject(i)
                        // If no object is returned for this index, the URL passed to the loader is
                        // null.
                        val iconUrl = icon?.getStringOrBlank("icon")
                        if (i >= iconsLayout.childCount) {
                            iconsLayout.addView(
                                LayoutInflater.from(context)
                                    .inflate(
                                        R.layout.ownershiplisticon_view,
                                        null
                                    ) as LinearLayout
                            )
                        }
                        val iconView =
                            iconsLayout.getChildAt(i).findViewById<ImageView>(
                                R.id.iconView
                            )
                        // A child now exists at every index up to n, so each icon view is rebound
                        // to the URL at the same position.
                        CacheManager.loadImage(iconView, iconUrl, null, null)
                    }
                } else {
                    // A missing icons array clears the whole strip.
                    iconsLayout.removeAllViews()
                }
            }

            val thumbImageView = this.findViewById<ImageView>(R.id.thumbImageView)

            run {
                if (thumbImageView != null) {
                    // The placeholder bitmap is decoded on every bind and handed to the loader as
                    // the default image.
                    val defaultThumbNail =
                        BitmapFactory.decodeResource(this.resources, R.drawable.common_noimage)

                    // Posting runs the load later on the UI thread, and the view's width and
                    // height read at that point become the requested image size.
                    thumbImageView.post {
                        val imageSize =
                            CacheManager.Size(
                                thumbImageView.width,
                                thumbImageView.height
                            )
                        val variationID = ownership.variationID
                        ProductImageLoader.loadImage(
                            thumbImageView, ownership, product,
                            variationID, defaultThumbNail, imageSize
                        )
                    }
                }
            }
        } else {
            // Without a product, the row shows the ownership's keyword and progress message
            // instead of product data.
            val captionLabel = this.findViewById<TextView>(R.id.captionLabel)
            run {
                if (captionLabel != null) {
                    captionLabel.text = ownership.keyword
                }
            }

            val descriptionLabel = this.findViewById<TextView>(R.id.descriptionLabel)
            run {
                if (descriptionLabel != null) {
                    descriptionLabel.text = ownership.progressMessage
                }
            }

            // On API 28 and later, fallback line spacing is turned off for the description, so
            // line height follows the primary font's metrics instead of growing for fallback-font
            // glyphs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val descriptionLabel =
                    this.findViewById<TextView>(R.id.descriptionLabel)
                run {
                    if (descriptionLabel != null) {
                        descriptionLabel.isFallbackLineSpacing =
                            false
                    }
                }
            }

            val thumbImageView =
                this.findViewById<ImageView>(R.id.thumbImageView)
            run {
                if (thumbImageView != null) {
                    thumbImageView.tag = null
                    // The drawable follows the progress string; see thumbImageWithProgress.
                    thumbImageView.setImageResource(this.thumbImageWithProgress(ownership.progress))
                }
            }
        }

        // Background priority: a missing product uses the shared processing color, a discarded
        // ownership a fixed gray, and anything else the product category's color.
        this.setBackgroundColor(
            if (product == null) ApplicationData.sharedInstance().processingCategoryColor
            else if (ownership.status == Ownership.OWNERSHIP_STATUS_DISCARDED) Color.rgb(
                102,
                102,
                102
            )
            else product.category.color
        )

        run {
            val view = this.findViewById<View>(R.id.infoLayout)
            // The two layouts are always toggled opposite each other, and INVISIBLE keeps the
            // hidden one's space in the layout.
            view?.visibility = if (product != null) VISIBLE else INVISIBLE
        }
        run {
            val view = this.findViewById<View>(R.id.captionLayout)
            view?.visibility = if (product != null) INVISIBLE else VISIBLE
        }
        run {
            val view = this.findViewById<GenreIconView>(R.id.genreIconView)
            if (view != null) {
                // A null product passes a null URL to the genre icon.
                view.setImageAsync(product?.attrIconUrl)
            }
        }
    }

    /**
     * Maps the three known progress values to their drawables; any other value, including null,
     * returns 0 instead of a resource id.
     */
    private fun thumbImageWithProgress(progress: String?): Int {
        if (progress == Ownership.OWNERSHIP_PROGRESS_PROCESSING) {
            return R.drawable.ownershiplistview_registration
        }

        if (progress == Ownership.OWNERSHIP_PROGRESS_CANDIDATES) {
            return R.drawable.ownershiplistview_candidate
        }

        return if (progress == Ownership.OWNERSHIP_PROGRESS_NOT_FOUND) {
            R.drawable.ownershiplistview_notfound
        } else {
            0
        }
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        // The pressed state is forwarded to the shared row animation, the same call that the label
        // rows use.
        OwnershipListItemAnimation.setPressed(this, pressed)
    }

    companion object {
        private const val TAG = "ViewView"
    }
}
