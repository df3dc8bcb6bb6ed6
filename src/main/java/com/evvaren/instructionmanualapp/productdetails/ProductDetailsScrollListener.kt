/*
 * Notifies the lower ad manager once, the first time scrolling brings the content end within
 * startHeight of the visible bottom.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.view.View
import com.evvaren.instructionmanualapp.common.ScrollViewWithListeners

class ProductDetailsScrollListener internal constructor(private val scrollView: ScrollViewWithListeners, private val startHeight: Int, private val activity: ProductDetailsActivity) : ScrollViewWithListeners.OnScrollChangedListener {
    private var passed: Boolean = false

    public override fun onScrollChanged(view: View, l: Int, t: Int, oldl: Int, oldt: Int) {
        // Distance left between the visible bottom and the end of the content
        val diff = scrollView.getChildAt(scrollView.childCount - 1).bottom - (scrollView.height + scrollView.scrollY)
        if (diff < startHeight) {
            // passed makes onResume fire only once per listener, however often the user scrolls.
            if (!passed) {
                // With no ownership loaded, 0 is sent as the ownership id.
                activity.mAdManagerLower?.onResume(activity.keys.productId, activity.mOwnership?.ownershipId ?: 0, productDetailsContext = activity.keys.productDetailsContext)
            }
            passed = true
        }
    }
}
