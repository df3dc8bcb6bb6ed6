/*
 * Calls refresh on the activity when invoked.
 */
package com.evvaren.instructionmanualapp.productdetails

internal class ProductDetailsReloadHandler(private val activity: ProductDetailsActivity) : () -> Unit {

    public override fun invoke() {
        activity.refresh()
    }
}
