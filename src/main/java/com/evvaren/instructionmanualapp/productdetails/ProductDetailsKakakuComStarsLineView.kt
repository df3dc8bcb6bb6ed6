/*
 * Shows a rating row inflated from a layout: the score with two decimals, a main and sub text, and
 * five star icons. Stars are filled by decrementing the score once per star, so star i is full
 * when score minus i is at least 0.705, half when at least 0.205, and gray otherwise.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.evvaren.instructionmanualapp.R

class ProductDetailsKakakuComStarsLineView: FrameLayout {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val inflater = LayoutInflater.from(context)
        mProductDetailsKakakuComStarsLineView = inflater.inflate(R.layout.productdetails_kakakucom_stars_lineview, null)
        addView(mProductDetailsKakakuComStarsLineView)
    }

    internal var mProductDetailsKakakuComStarsLineView: View

    fun init(point: Float, mainText: String, subText: String) {
        // A local copy the loop can decrement; the score text is formatted from it before any
        // decrement.
        var point = point
        mProductDetailsKakakuComStarsLineView.findViewById<TextView>(R.id.reviewPoint).text = String.format("%1.2f", point)
        mProductDetailsKakakuComStarsLineView.findViewById<TextView>(R.id.mainTextView).text = mainText
        mProductDetailsKakakuComStarsLineView.findViewById<TextView>(R.id.subTextView).text = subText

        val stars = mProductDetailsKakakuComStarsLineView.findViewById<View>(R.id.stars) as LinearLayout
        // For 4.7 the first four stars see 4.7, 3.7, 2.7 and 1.7 and are full, while the fifth
        // sees 0.7, just under 0.705, and is half.
        for (i in 0..4) {
            val star = stars.getChildAt(i) as ImageView
            if (point >= 0.705) {
                star.setImageDrawable(resources.getDrawable(R.drawable.star))
            } else if (point >= 0.205) {
                star.setImageDrawable(resources.getDrawable(R.drawable.star_half))
            } else {
                star.setImageDrawable(resources.getDrawable(R.drawable.star_gray))
            }
            point--
        }
    }
}
