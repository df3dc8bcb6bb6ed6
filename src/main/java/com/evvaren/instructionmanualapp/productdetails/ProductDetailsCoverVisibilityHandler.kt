/*
 * Shows or hides the cover layout according to a boolean passed to invoke.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.view.View
import android.widget.FrameLayout

internal class ProductDetailsCoverVisibilityHandler(private val cover: FrameLayout) : (Boolean) -> Unit {

    public override fun invoke(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden cover takes no layout space.
        cover.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }
}
