/*
 * Grid cell for one Ownership, inflated from ownershipgridviewview, whose height is always derived
 * from its width. setOwnership takes one of two branches. With a Product it shows the names,
 * model, maker, date and a product image loaded by ProductImageLoader. With null it shows the
 * keyword, progress message and a fixed progress icon. The background colour and the label
 * visibility follow the same product/null choice. Pressing is forwarded to
 * OwnershipListItemAnimation, and setEditable and toggleCell drive the check_view selection mark.
 */
package com.evvaren.instructionmanualapp.ownerships

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.ProductImageLoader
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.GenreIconView
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.Product

class OwnershipGridItemView(context: Context) : RelativeLayout(context) {
    companion object {
        private const val TAG = "GridView"
    }

    /**
     * Height-to-width ratio used by onMeasure. For example, a 300 px wide cell gets (300 *
     * 1.0333333).toInt() = 309 px of height.
     */
    private val aspectRatio = 1.0333333f

    init {
        LayoutInflater.from(context).inflate(R.layout.ownershipgridviewview, this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        // The width's mode is reused for the height spec, so an EXACTLY width yields an EXACTLY
        // height. A width size of 0 gives a height of 0.
        val mode = MeasureSpec.getMode(widthMeasureSpec)
        val measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
        val measuredHeight = (measuredWidth * aspectRatio).toInt()
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, mode)
        // The incoming heightMeasureSpec is ignored entirely. Children are measured against the
        // derived height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setOwnership(ownership: Ownership, product: Product?) {
        // モデル表示
        if (product != null) {
            val modelNumber = product.modelNumberWithVariation(ownership.variationID)
            val productName = product.name
            val productNickname = ownership.name
            // A nickname wins whenever it is not the empty string. For example, nickname "Kitchen"
            // over product "Fan" shows "Kitchen".
            findViewById<TextView>(R.id.nameLabel)?.text = if (productNickname != "") productNickname else productName
            // When a nickname is shown with a non-empty product name, the name moves into this
            // line, as in "Fan " followed by the model number. Otherwise only the model number is
            // shown.
            findViewById<TextView>(R.id.modelNumberLabel)?.text = if (productNickname != "" && productName != "") "$productName $modelNumber" else modelNumber
            findViewById<TextView>(R.id.manufacturerLabel)?.text = product.manufacturer
            findViewById<TextView>(R.id.dateLabel)?.text = product.releasedOnPrintableWithVariation(ownership.variationID, context)
            findViewById<ImageView>(R.id.thumbImageView)?.apply {
                val placeholder = BitmapFactory.decodeResource(this@OwnershipGridItemView.resources, R.drawable.common_noimage)
                // Posting runs the load after pending layout, so the width and height passed as
                // the requested size are the laid-out ones, not 0 on a fresh view.
                post {
                    ProductImageLoader.loadImage(
                        this@apply,
                        ownership,
                        product,
                        ownership.variationID,
                        placeholder,
                        CacheManager.Size(this@apply.width, this@apply.height)
                    )
                }
            }
        } else {
            findViewById<TextView>(R.id.nameLabel)?.text = ownership.keyword
            findViewById<TextView>(R.id.descriptionLabel)?.text = ownership.progressMessage
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                findViewById<TextView>(R.id.descriptionLabel)?.setFallbackLineSpacing(false)
            }
            findViewById<ImageView>(R.id.thumbImageView)?.apply {
                // The tag is reset before the static icon is set, so nothing from an earlier
                // product bind stays on a reused cell.
                tag = null
                // An unknown or null progress maps to 0, and setImageResource(0) leaves the view
                // with no drawable.
                setImageResource(thumbImageWithProgress(ownership.progress))
            }
        }

        // 背景
        val category = if (product == null) ApplicationData.sharedInstance().processingCategoryColor else product.category.color
        findViewById<RelativeLayout>(R.id.baseLayout)?.let { baseLayout ->
            val drawable = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) resources.getDrawable(R.drawable.shape_rounded_grid_corners, context.theme) else resources.getDrawable(R.drawable.shape_rounded_grid_corners)).mutate() as GradientDrawable
            drawable.setColor(category)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                baseLayout.background = drawable
            } else {
                @Suppress("DEPRECATION")
                baseLayout.setBackgroundDrawable(drawable)
            }
        }

        // 各種Viewの可視性
        findViewById<TextView>(R.id.modelNumberLabel)?.apply { visibility = if (product != null) VISIBLE else INVISIBLE }
        findViewById<TextView>(R.id.manufacturerLabel)?.apply { visibility = if (product != null) VISIBLE else INVISIBLE }
        findViewById<TextView>(R.id.dateLabel)?.apply { visibility = if (product != null) VISIBLE else INVISIBLE }
        // This is the inverse of the three labels above. It is visible only in the no-product
        // branch, the one place where its text is set.
        findViewById<TextView>(R.id.descriptionLabel)?.apply { visibility = if (product != null) INVISIBLE else VISIBLE }
        // Shown only when a product exists and is marked upcoming.
        findViewById<ImageView>(R.id.upcomingImageView)?.apply { visibility = if (product != null && product.upcoming) VISIBLE else INVISIBLE }

        // ジャンル
        findViewById<GenreIconView>(R.id.genreIconView)?.setImageAsync(product?.attrIconUrl)
    }

    /**
     * Maps the three known progress values to their icons, and anything else to 0.
     */
    private fun thumbImageWithProgress(progress: String?): Int {
        return when (progress) {
            Ownership.OWNERSHIP_PROGRESS_PROCESSING -> R.drawable.ownershiplistview_registration
            Ownership.OWNERSHIP_PROGRESS_CANDIDATES -> R.drawable.ownershiplistview_candidate
            Ownership.OWNERSHIP_PROGRESS_NOT_FOUND -> R.drawable.ownershiplistview_notfound
            else -> 0
        }
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        // The animation runs after the base class has updated the pressed state.
        OwnershipListItemAnimation.setPressed(this, pressed)
    }

    /**
     * Editing mode only toggles visibility, so a hidden check view still keeps the selection state
     * given here.
     */
    fun setEditable(editable: Boolean, selected: Boolean) {
        val checkView = findViewById<View>(R.id.check_view)
        checkView.visibility = if (editable) VISIBLE else INVISIBLE
        checkView.isSelected = selected
    }

    /**
     * Flips the check view's selection and returns the new state, so a deselected cell returns
     * true. This works even while the check view is invisible.
     */
    fun toggleCell(): Boolean {
        val checkView = findViewById<View>(R.id.check_view)
        checkView.isSelected = !checkView.isSelected
        return checkView.isSelected
    }
}
