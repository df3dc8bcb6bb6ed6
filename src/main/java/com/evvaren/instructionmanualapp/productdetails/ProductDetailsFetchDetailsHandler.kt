/*
 * Handles the response to a product details request. It decides from the cache and the response
 * whether usable contents exist, closes the shared loading dialog, and then either runs the
 * callback or shows an error that finishes the activity.
 */
package com.evvaren.instructionmanualapp.productdetails

import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.ContentsDataSet
import com.evvaren.instructionmanualapp.util.Log
import com.evvaren.instructionmanualapp.R
import kotlin.jvm.internal.Ref

internal class ProductDetailsFetchDetailsHandler(private val productId: Long, private val articleId: Long, private val ownershipId: Long, 
    private val loadingDialog: Ref.ObjectRef<AlertDialogFragment>, private val callback: () -> Unit, private val activity: ProductDetailsActivity) : (NetworkManager.Response) -> Unit {

    public override fun invoke(response: NetworkManager.Response) {
        var contents = ContentsDataSet.dataSet().get(productId, articleId, ownershipId)
        // Fails unless fresh data arrives or the cached contents already cover the request
        var fail = contents == null || (articleId > 0 && contents.article == null) || (ownershipId > 0 && contents.ownership == null)
        if (response.ok()) {
            // An ok response without JSON keeps the cache-based verdict.
            val json = response.resultAsJson
            if (json != null) {
                ContentsDataSet.dataSet().add(productId, articleId, ownershipId, json)
                fail = false
            }
        } else {
            Log.e("ProductDetailsViewAct", "Failed to fetch Details: no json response found")
        }
        loadingDialog.element?.dismiss()
        // loadingDialog is a shared reference, so clearing it here also clears it for every other
        // holder of the same ref.
        loadingDialog.element = null
        if (fail) {
            val alert = AlertDialogFragment()
            // The activity finishes only once the error dialog is dismissed.
            alert.setOnDismissListener {
                activity.finish()
            }
            val message = activity.getString(R.string.ownership_product_missing_failed_message)
            alert.showMessageWithCloseButton(activity, message)
        } else {
            callback()
        }
    }
}
