/*
 * Handles the server's reply to a linkage check. It first dismisses the progress dialog, then
 * picks one action from the response. An error response shows an error dialog. Otherwise the JSON
 * keys are tested in a fixed order: a registered ownership opens its details, and a candidate
 * ownership asks the user to confirm and then re-runs the check with the answer. A search keyword
 * starts a product search, and a redirect target goes to the activity's URL handling. The
 * constructor values are kept so the follow-up check can reuse them.
 */
package com.evvaren.instructionmanualapp

import android.net.Uri
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.OwnershipWithProduct
import com.evvaren.instructionmanualapp.model.ProductDetailsContext
import com.evvaren.instructionmanualapp.productsearch.ProductConfirmationFragment
import com.evvaren.instructionmanualapp.productsearch.ProductSearchAction

internal class CheckLinkageResponseHandler(
    private val progressAlert: AlertDialogFragment,
    private val activity: TopActivity,
    private val linkageParams: String,
    private val linkageAction: String
) : (NetworkManager.Response) -> Unit {
    override fun invoke(response: NetworkManager.Response) {
        // Dismissing first closes the dialog on every path, including errors and a missing body.
        progressAlert.dismiss()

        if (!response.ok()) {
            val ft = activity.supportFragmentManager
            val title = activity.resources.getString(R.string.dialog_title_error)
            AlertDialogFragment.showErrorDialog(ft, title, response.error, null)
            return
        }

        // A successful response with no JSON body ends here and nothing else happens.
        val json = response.resultAsJson ?: return

        // Only the first key present is acted on, so a body holding several keys never triggers
        // more than one action.
        if (json.has("registered_ownership_details")) {
            val registeredDetails = OwnershipWithProduct.from(json.getJSONObject("registered_ownership_details"))
            if (registeredDetails != null) {
                activity.openOwnershipDetails(registeredDetails, ProductDetailsContext.LinkageAction(linkageAction))
            }
        } else if (json.has("candidate_ownership_details")) {
            val candidateDetails = OwnershipWithProduct.from(json.getJSONObject("candidate_ownership_details"))
            if (candidateDetails != null) {
                val ownershipId = candidateDetails.ownership.ownershipId
                val fragment = ProductConfirmationFragment()
                fragment.setClickListener(object : ProductConfirmationFragment.OnClickListener {
                    override fun onOkClick(sender: ProductConfirmationFragment) {
                        // Confirming sends the candidate id as the third argument with a blank
                        // fourth, and cancelling swaps them, so the next check carries the user's
                        // choice.
                        activity.checkLinkage(linkageAction, linkageParams, ownershipId.toString(), "")
                        fragment.dismiss()
                    }

                    override fun onCancelClick(sender: ProductConfirmationFragment) {
                        activity.checkLinkage(linkageAction, linkageParams, "", ownershipId.toString())
                        fragment.dismiss()
                    }

                    override fun onCloseClick(sender: ProductConfirmationFragment) {

                    }
                })
                val product = candidateDetails.product
                // Without a product no dialog is shown, so the check is not repeated.
                if (product != null) {
                    fragment.show(activity.supportFragmentManager, product, ProductConfirmationFragment.BUTTON_TYPE_YES, activity.resources.getString(R.string.show_product_confirmation_dialog),
                        ProductConfirmationFragment.ProductConfirmationContext.SHOW_FROM_OWNERSHIP_CANDIDATE)
                }
            }
        } else if (json.has("search_keyword")) {
            val keyword = json.getStringOrBlank("search_keyword")
            val ownershipStatus = Ownership.Status.from(json.getStringOrBlank("ownership_status"))
            val searchAction = ProductSearchAction.getProductSearchAction(json.getStringOrBlank("search_action"))
            val productId = json.getLongOrZero("product_id")
            activity.searchProduct(ownershipStatus, keyword, linkageParams, searchAction, productId)
        } else if (json.has("redirect_to")) {
            val redirectTo = json.getStringOrBlank("redirect_to")
            val uri = Uri.parse(redirectTo)
            activity.handleUrl(uri, false)
        }
    }
}
