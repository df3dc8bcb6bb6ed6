/*
 * Shows one pickup entry as a fixed-height row. The constructor inflates the layout and keeps
 * references to its child views. setPickupContent then fills those views from a
 * ProductContentPickUp, a separate description and a background color, and can be called again to
 * refill the same view.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.content.Context
import android.view.LayoutInflater
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.model.ProductContentPickUp

class ProductDetailsRichContentView(context: Context): FrameLayout(context) {

    private val pickupImageView: ImageView
    private val thumbImageView: ImageView
    private val descriptionLabel: TextView
    private val sitenameLabel: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.productdetails_richcontentview, this)

        // Width fills the parent and height is 77 dp converted to pixels. They are given as
        // AbsListView.LayoutParams so that a list parent can size the row.
        val layoutParams = AbsListView.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            ApplicationData.sharedInstance().pixelWithDp(77)
        )
        this.layoutParams = layoutParams

        pickupImageView = findViewById(R.id.pickupImageView)
        thumbImageView = findViewById(R.id.thumbImageView)
        descriptionLabel = findViewById(R.id.descriptionLabel)
        sitenameLabel = findViewById(R.id.sitenameLabel)
    }

    fun setPickupContent(pickup: ProductContentPickUp, description: String, categoryColor: Int) {
        this.setBackgroundColor(categoryColor)

        // The description comes from the caller, not from the pickup; only provider and imageUrl
        // are read from the pickup.
        this.descriptionLabel.text = description
        this.sitenameLabel.text = pickup.provider

        CacheManager.loadImage(thumbImageView, pickup.imageUrl, null, null)
    }

    companion object {
        private const val TAG = "RichContent"
    }
}
