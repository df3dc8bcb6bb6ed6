/*
 * Shows a rating row inflated from a layout: five star icons, an optional main text, the average
 * score and a review count, plus a chevron that can point up or down or be hidden. init fills the
 * stars by subtracting one from a working copy of the score per star, so star i is full when score
 * minus i is at least 0.705, half when at least 0.205, and gray otherwise. For 3.4 that gives
 * three full stars, a half star for 0.4 and a gray star for -0.6.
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

class ProductDetailsKakakuComStarsLineTopView: FrameLayout {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val inflater = LayoutInflater.from(context)
        // With a null parent the XML root's layout_ attributes are not applied; addView then gives
        // it this FrameLayout's default params.
        mProductDetailsKakakuComStarsLineTopView = inflater.inflate(R.layout.productdetails_kakakucom_stars_line_top_view, null)
        addView(mProductDetailsKakakuComStarsLineTopView)
    }

    internal var mProductDetailsKakakuComStarsLineTopView: View

    fun init(point: Float, mainText: String, reviewCount: Int) {
        // Remaining rating for the stars; the original point is still shown as the average below
        var starPoint = point
        val stars = mProductDetailsKakakuComStarsLineTopView.findViewById<View>(R.id.stars) as LinearLayout
        val starViews = arrayOfNulls<ImageView>(5)
        // Assumes the stars layout has at least five ImageView children; the loop casts children 0
        // to 4.
        for (i in 0..4) {
            val star = stars.getChildAt(i) as ImageView
            if (starPoint >= 0.705) {
                star.setImageDrawable(resources.getDrawable(R.drawable.star))
            } else if (starPoint >= 0.205) {
                star.setImageDrawable(resources.getDrawable(R.drawable.star_half))
            } else {
                star.setImageDrawable(resources.getDrawable(R.drawable.star_gray))
            }
            starViews[i] = star
            starPoint--
        }

        mProductDetailsKakakuComStarsLineTopView.findViewById<TextView>(R.id.mainTextView).text = mainText
        // Only an empty string hides the text, and nothing here makes it visible again on a later
        // call.
        if (mainText == "") {
            mProductDetailsKakakuComStarsLineTopView.findViewById<TextView>(R.id.mainTextView).visibility=  View.GONE;
        }

        // With reviews the average shows two decimals in the default locale (3.456 becomes 3.46);
        // with none it shows the truncated integer (3.9 becomes 3).
        mProductDetailsKakakuComStarsLineTopView.findViewById<TextView>(R.id.reviewAverage).text = if (reviewCount > 0) String.format("%1.2f", point) else String.format("%d", point.toInt())
        val reviewCountView = mProductDetailsKakakuComStarsLineTopView.findViewById<TextView>(R.id.reviewCount)
        // A count of zero is still shown; only a negative count hides the label.
        if (reviewCount >= 0) {
            reviewCountView.text = resources
                .getString(R.string.product_details_kakakucom_review_count, reviewCount)
        } else {
            reviewCountView.visibility = View.GONE
        }
    }

    /**
     * Down shows the chevron_down drawable, otherwise chevron_up; the view is found again on each
     * call.
     */
    fun setChevron(isDown: Boolean) {
        if(isDown) {
            (this.findViewById(R.id.chevronImageView) as ImageView).setImageDrawable(resources.getDrawable(R.drawable.chevron_down))
        } else {
            (this.findViewById(R.id.chevronImageView) as ImageView).setImageDrawable(resources.getDrawable(R.drawable.chevron_up))
        }

    }

    /**
     * Hidden uses GONE, so the chevron gives up its layout space.
     */
    fun setChevronVisibility(isVisible: Boolean) {
        if(isVisible) {
            (this.findViewById(R.id.chevronImageView) as ImageView).visibility = View.VISIBLE
        } else {
            (this.findViewById(R.id.chevronImageView) as ImageView).visibility = View.GONE
        }
    }
}
