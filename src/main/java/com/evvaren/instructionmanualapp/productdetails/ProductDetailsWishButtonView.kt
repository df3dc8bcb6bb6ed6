/*
 * Wraps the wish (like) button layout. The constructor adds the inflated layout, sends its
 * like_button taps to the optional onLikeButton callback, and starts both image layers on their
 * off drawables.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.evvaren.instructionmanualapp.R

class ProductDetailsWishButtonView(context: Context): FrameLayout(context) {

    /**
     * Receives this wrapper view on each tap; while it is null, taps do nothing.
     */
    var onLikeButton: ((ProductDetailsWishButtonView) -> Unit)? = null

    init {
        // The layout is inflated without a parent and added afterwards, so the layout attributes
        // on its root are not applied.
        val layout = LayoutInflater.from(context).inflate(R.layout.productdetails_wishbuttonview, null)
        addView(layout)

        layout.findViewById<View>(R.id.like_button).setOnClickListener {
            onLikeButton?.invoke(this)
        }

        val drawBase = resources.getDrawable(R.drawable.off_base)
        val likeButton = layout.findViewById<ImageView>(R.id.like_button_base)
        likeButton.setImageDrawable(drawBase)

        val drawFont = resources.getDrawable(R.drawable.wish_off_font)
        val likeButton2 = layout.findViewById<ImageView>(R.id.like_button_font)
        likeButton2.setImageDrawable(drawFont)
    }
}
