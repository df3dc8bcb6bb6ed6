/*
 * Builds one 72dp-tall list row for a product: the item layout is inflated once in the
 * constructor, and each setProduct call fills its labels for the given variation, colours the
 * category strip and hands the thumbnail to ProductImageLoader with a bundled no-image bitmap as
 * the fallback.
 */
package com.evvaren.instructionmanualapp.ownerships

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.ProductImageLoader
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.model.Product

class ProductSelectView(context: Context) : FrameLayout(context) {
    private val layout = LayoutInflater.from(context).inflate(R.layout.productselect_item, null)!!

    init {
        addView(layout)
        // AbsListView params let the row be returned from a list adapter; the 72dp height is
        // converted to pixels through ApplicationData.
        val lp = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ApplicationData.sharedInstance().pixelWithDp(72))
        layoutParams = lp
    }

    fun setProduct(product: Product, variationID: Long) {
        // The caption takes two lines, the name and then the model number for the given variation.
        layout.findViewById<TextView>(R.id.captionLabel).text = product.name + "\n" + product.modelNumberWithVariation(variationID)
        layout.findViewById<TextView>(R.id.subcaptionLabel).text = product.manufacturer
        layout.findViewById<View>(R.id.categoryLineView).setBackgroundColor(product.category.color)
        val releasedDateLabel = layout.findViewById<TextView>(R.id.releasedDateLabel)
        releasedDateLabel.text = product.releasedOnPrintableWithVariation(variationID, context)

        val imageView = layout.findViewById<ImageView>(R.id.thumbImageView)
        // The fallback bitmap is decoded from resources again on each call.
        val noimageBitmap = BitmapFactory.decodeResource(resources, R.drawable.common_noimage)
        ProductImageLoader.loadImage(imageView, null, product, variationID, noimageBitmap, null)
    }
}
