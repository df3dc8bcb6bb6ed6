/*
 * Lets the user pick which candidate product an ownership should be linked to and returns the
 * choice to the caller. newIntent packs the ownership id and the candidates as a JSON string, and
 * onCreate rebuilds the Product list from it and shows it through ListAdapter. Tapping a row opens
 * a confirmation dialog; only its OK sets RESULT_OK with the ownership id, product id and optional
 * line, then finishes, and getResult reads those extras back. Back and the return button finish
 * without setting a result, so the caller receives the default RESULT_CANCELED.
 */
package com.evvaren.instructionmanualapp.ownerships

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.model.OwnershipWithProduct
import com.evvaren.instructionmanualapp.model.Product
import com.evvaren.instructionmanualapp.productsearch.ProductConfirmationFragment
import com.evvaren.instructionmanualapp.util.EventTracker

class ProductSelectActivity : EventTracker.GATrackingAppCompatActivity() {
    /**
     * Read from the launching intent in onCreate, it stays 0 when the extra is missing and is
     * echoed back in the result.
     */
    var ownershipId: Long = 0

    /**
     * Adapter over the fixed candidate list; item ids are simply the positions.
     */
    private class ListAdapter(private val _context: Context, val candidates: List<Product>) :
        BaseAdapter() {

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItem(position: Int): Any {
            return candidates[position]
        }

        override fun getCount(): Int {
            return candidates.size
        }

        override fun getView(position: Int, aConvertView: View?, parent: ViewGroup): View {
            // A convert view of any other type is not reused, and a new row is created instead.
            val view = aConvertView as? ProductSelectView ?: ProductSelectView(this._context)
            val product = this.candidates[position]
            view.setProduct(product, product.productID)
            return view
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_productselect)

        val intent = intent
        this.ownershipId = intent.getLongExtra(EXTRA_OWNERSHIP_ID, 0L)
        // A missing candidates extra is treated as an empty array, which gives an empty list.
        val candidates = SafeJSONArray(intent.getStringExtra(EXTRA_CANDIDATES) ?: "[]")
            .toList { jsonObject -> Product(jsonObject) }

        val titleLabel = this.findViewById<TextView>(R.id.titleLabel)
        run {
            titleLabel.text = applicationContext.resources.getString(R.string.product_select_title)
        }

        val listView: ListView = this.findViewById<ListView>(R.id.listView)
        run {
            listView.adapter = ListAdapter(this, candidates)

            // The position indexes the same list the adapter shows, so the tapped row's product is
            // the one confirmed.
            listView.setOnItemClickListener { parent, view, position, id ->
                val product = candidates[position]
                this.confirmRegistrationProduct(
                    product,
                    product.productID
                )
            }
        }
    }

    /**
     * Finishes without calling setResult, so the caller sees a cancelled result; the view argument
     * is not used.
     */
    fun onReturnClicked(view: View?) {
        this.finish()
    }

    override fun onBackPressed() {
        this.onReturnClicked(null)
    }

    /**
     * 取扱説明書の選択時に、どの商品を関連づけるか選択している場合の商品確認ダイアログ
     */
    private fun confirmRegistrationProduct(aProduct: Product, aVariationID: Long) {
        val dialog = ProductConfirmationFragment()
        dialog.setClickListener(object : ProductConfirmationFragment.OnClickListener {
            override fun onOkClick(sender: ProductConfirmationFragment) {
                val data = Intent()
                // The key matches EXTRA_OWNERSHIP_ID, which is the key getResult reads back.
                data.putExtra("ownershipID", this@ProductSelectActivity.ownershipId)
                // The product id is taken from the dialog rather than from the tapped row.
                data.putExtra("productID", sender.productID)
                // The line is added only when present, and getResult reads null when it is absent.
                if (sender.line != null) {
                    data.putExtra("line", sender.line)
                }

                // The result is set before finish so that it reaches the caller.
                this@ProductSelectActivity.setResult(RESULT_OK, data)
                dialog.dismiss()
                this@ProductSelectActivity.finish()
            }

            override fun onCancelClick(sender: ProductConfirmationFragment) {
                // Cancelling only closes the dialog and leaves the list open for another choice.
                dialog.dismiss()
            }
        })

        val buttonType = ProductConfirmationFragment.BUTTON_TYPE_OK
        val title = this.resources.getString(R.string.productconfimation_title)
        val context = ProductConfirmationFragment.ProductConfirmationContext.REGISTER_FROM_SELECTION
        dialog.show(
            this
                .supportFragmentManager, aProduct, buttonType, title, context
        )
    }

    class ActivityResult(val ownershipId: Long, val productId: Long, val line: String?)

    companion object {
        private const val TAG = "ProductSelectAct"

        private const val EXTRA_OWNERSHIP_ID = "ownershipID"

        private const val EXTRA_CANDIDATES = "candidates"

        fun newIntent(context: Context, ownership: OwnershipWithProduct): Intent {
            val intent = Intent(context, ProductSelectActivity::class.java)
            intent.putExtra(EXTRA_OWNERSHIP_ID, ownership.ownership.ownershipId)

            val candidates = SafeJSONArray.Builder()
                .putIter(ownership.candidates ?: emptyList<Product>()) {product ->
                    product.json }.toString()
            intent.putExtra(EXTRA_CANDIDATES, candidates)

            return intent
        }

        /**
         * Reads the extras written in onOkClick; missing ids come back as 0 and a missing line as
         * null.
         */
        fun getResult(intent: Intent): ActivityResult {
            val ownershipId = intent.getLongExtra(EXTRA_OWNERSHIP_ID, 0L)
            val productId = intent.getLongExtra("productID", 0L)
            val line = intent.getStringExtra("line")
            return ActivityResult(ownershipId, productId, line)
        }
    }
}
