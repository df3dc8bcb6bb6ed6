/*
 * Builds the lower rectangle ad area for the product details screen. It inflates the ad layout,
 * adds it hidden, and hands its banner view, image view and container to the given AdManager,
 * which takes over from there.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.AdView
import com.evvaren.instructionmanualapp.AdManager
import com.evvaren.instructionmanualapp.R

class ProductDetailsAdView(context: Context, attrs: AttributeSet?, manager: AdManager) : FrameLayout(context, attrs) {

    init {
        val inflater = LayoutInflater.from(context)
        // Inflated with a null root and then attached through addView, so this FrameLayout becomes
        // its parent.
        val view = inflater.inflate(R.layout.productdetails_rectangle_ad_view, null)
        addView(view)
        view.setVisibility(GONE)
        val rectangleAdView = view.findViewById(R.id.rectangleAdView) as AdView
        val nativeRectangleAdView = view.findViewById(R.id.nativeRectangleAdView) as ImageView
        manager.initAds(rectangleAdView, nativeRectangleAdView, view as FrameLayout)
    }

    companion object {
        val ADS_API_PARAMS_SCREEN_LOWER = "details_lower"
    }
}
