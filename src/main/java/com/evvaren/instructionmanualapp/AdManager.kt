package com.evvaren.instructionmanualapp

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.evvaren.instructionmanualapp.model.ProductDetailsContext

/**
 * The ad slot of one screen (screen is one of the ADS_API_PARAMS_SCREEN_ constants). initAds binds the slot's
 * views once; the ad is loaded on each onResume and follows the screen's pause and destroy.
 */
class AdManager(activity: Activity, val screen: String) {
    enum class OwnershipStatus { HOT_ITEM, WISHED, BOUGHT }

    private var adView: AdView? = null
    private var ownershipStatus: OwnershipStatus? = null

    fun initAds(adView: AdView?, nativeView: ImageView?, adFrame: FrameLayout?) {
        this.adView = adView
    }

    fun setOwnershipStatus(status: OwnershipStatus) {
        ownershipStatus = status
    }

    fun onResume(
        productId: Long = 0,
        ownershipId: Long = 0,
        tabName: String? = null,
        queryParams: SafeJSONObject? = null,
        productDetailsContext: ProductDetailsContext? = null
    ) {
        adView?.resume()
        adView?.loadAd(AdRequest.Builder().build())
    }

    fun onPause() {
        adView?.pause()
    }

    fun onDestroy() {
        adView?.destroy()
        adView = null
    }

    companion object {
        const val ADS_API_PARAMS_SCREEN_OWNERSHIPS_TAB = "ownerships_tab"
        const val ADS_API_PARAMS_SCREEN_ARTICLES_TAB = "articles_tab"
        const val ADS_API_PARAMS_SCREEN_DETAILS = "details"
        const val ADS_API_PARAMS_SCREEN_DETAILS_LOWER = "details_lower"
    }
}
