/*
 * Shows a titled list of ownerships inside one OwnershipListFragment, configured from intent
 * extras that newIntent writes and the lazy properties read back. When the fragment reports a
 * tapped ownership, openOwnership chooses an action from whether a product is attached and from
 * the ownership's progress. The choices are product details, a candidate picker started for a
 * result, or a two-step dialog that deletes the ownership and refreshes the list. A result from
 * the candidate picker writes product_id, and a line when one is returned, into OwnershipDataSet.
 * The tap callback is wired in onAttachFragment, so it is set on new fragments and on restored
 * ones alike.
 */
package com.evvaren.instructionmanualapp.ownerships

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.common.ProductDetailsActivityLauncher
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.OwnershipTabStyle
import com.evvaren.instructionmanualapp.model.OwnershipUpdate
import com.evvaren.instructionmanualapp.model.OwnershipWithProduct
import com.evvaren.instructionmanualapp.model.ProductDetailsContext
import com.evvaren.instructionmanualapp.util.EventTracker

public class OwnershipListActivity :
        AppCompatActivity(R.layout.activity_ownership_list) {

    companion object {
        private val EXTRA_TITLE = "title"

        private val EXTRA_TAB_NAME = "tab_name"
        private val EXTRA_OWNERSHIP_TAB_STYLE = "ownership_tab_style"
        private val EXTRA_QUERY_PARAMS = "query_params"
        private val EXTRA_CONTEXT_NAME = "context_name"

        /**
         * Matched in onActivityResult to recognise the candidate picker's result.
         */
        private val REQCODE_PRODUCT_SELECT = 1


        // --------------------------------------------------------------------------- //
        // Static Factory Method
        // --------------------------------------------------------------------------- //
        public fun newIntent(
            context: Context,
            title: String,
            tabName: String,
            tabStyle: OwnershipTabStyle,
            queryParams: SafeJSONObject,
            productDetailsContext: ProductDetailsContext
        ): Intent {
            // The tab style and query params travel as JSON strings, and the context travels as
            // its name. The title, tab name and context name are later read with !!, so they must
            // always be set.
            return Intent(context, OwnershipListActivity::class.java).apply {
                putExtra(EXTRA_TITLE, title)

                putExtra(EXTRA_TAB_NAME, tabName)
                putExtra(EXTRA_OWNERSHIP_TAB_STYLE, SafeJSONObject.Builder(tabStyle.json).toString())
                putExtra(EXTRA_QUERY_PARAMS, SafeJSONObject.Builder(queryParams).toString())
                putExtra(EXTRA_CONTEXT_NAME, productDetailsContext.name)
            }
        }
    }


    // --------------------------------------------------------------------------- //
    // Properties
    // --------------------------------------------------------------------------- //
    private val pageTitle: String by lazy { intent.getStringExtra(EXTRA_TITLE)!! }

    private val tabName: String by lazy { intent.getStringExtra(EXTRA_TAB_NAME)!! }
    /**
     * A missing tab style extra throws on first read, so an intent without it fails as soon as the
     * fragment is built.
     */
    private val tabStyle: OwnershipTabStyle by lazy {
        OwnershipTabStyle(intent.getStringExtra(EXTRA_OWNERSHIP_TAB_STYLE)?.let { SafeJSONObject(it) } ?: throw Exception())
    }
    /**
     * Unlike the tab style, missing query params fall back to an empty object.
     */
    private val queryParams: SafeJSONObject by lazy {
        (intent.getStringExtra(EXTRA_QUERY_PARAMS)?.let { SafeJSONObject(it) })
            ?: SafeJSONObject.Builder().build()
    }
    private val productDetailsContext: ProductDetailsContext.Raw by lazy {
        ProductDetailsContext.from(intent.getStringExtra(EXTRA_CONTEXT_NAME)!!)
    }

    /**
     * Reuses the fragment already in the container, such as one restored after recreation, so
     * refresh() in deleteOwnership reaches the fragment on screen. A new one is built only when
     * none is found, which on first creation happens inside onCreate's transaction.
     */
    private val ownershipListFragment: OwnershipListFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.container) as? OwnershipListFragment
            ?: OwnershipListFragment.newInstance(tabName, tabStyle, queryParams)
    }


    // --------------------------------------------------------------------------- //
    // Private Methods
    // --------------------------------------------------------------------------- //
    private fun openOwnership(ownership: OwnershipWithProduct) {
        // An attached product takes precedence over progress. An ownership with no product and any
        // other progress value does nothing when tapped.
        if (null != ownership.product) {
            openOwnershipDetails(ownership, productDetailsContext)
        } else if (ownership.ownership.progress == Ownership.OWNERSHIP_PROGRESS_CANDIDATES) {
            openOwnershipCandidates(ownership)
        } else if (ownership.ownership.progress == Ownership.OWNERSHIP_PROGRESS_PROCESSING) {
            // Processing shows a fixed resource message, while not-found shows the ownership's own
            // progressMessage, which may be null.
            deleteOwnership(ownership, resources.getString(R.string.ownership_progress_processing_message))
        } else if (ownership.ownership.progress == Ownership.OWNERSHIP_PROGRESS_NOT_FOUND) {
            deleteOwnership(ownership, ownership.ownership.progressMessage)
        }
    }

    private fun openOwnershipDetails(ownership: OwnershipWithProduct, context: ProductDetailsContext) {
        ProductDetailsActivityLauncher(this).openWithOwnership(ownership.ownership, context)
    }

    /**
     * The picker's result is applied in onActivityResult. The event's product id is null here,
     * because openOwnership reaches this only when no product is attached.
     */
    private fun openOwnershipCandidates(ownership: OwnershipWithProduct) {
        // 候補選択画面へ
        startActivityForResult(ProductSelectActivity.newIntent(this, ownership), REQCODE_PRODUCT_SELECT)

        // イベント送信
        EventTracker.Event.OwnershipsOpenCandidate(ownership.ownership.ownershipId, ownership.product?.productID).send()
    }

    /**
     * Runs two dialogs in sequence. The first has the keyword as its title, OK and Cancel buttons,
     * and the decline label set to the delete text. The second asks for confirmation. Only a
     * confirmed choice removes the ownership from the data set and refreshes the list.
     */
    private fun deleteOwnership(ownership: OwnershipWithProduct, message: String?) {
        val alert = AlertDialogFragment()
        alert.setClickListener { dialog, buttonID ->
            dialog.dismiss()
            // The BUTTON_ID_ITEMS bits are masked off before comparing, so only the button bits
            // decide. BUTTON_ID_CANCEL is what leads to the confirmation step.
            if ((buttonID and AlertDialogFragment.BUTTON_ID_ITEMS.inv()) == AlertDialogFragment.BUTTON_ID_CANCEL) {
                // もう一回確認
                val confirmAlert = AlertDialogFragment()
                confirmAlert.setClickListener { dialog, buttonID ->
                    dialog.dismiss()
                    // Deletes only when item bits are set and no bits outside BUTTON_ID_ITEMS are
                    // set, meaning a list item was tapped. A button press, including the confirm
                    // dialog's Cancel, deletes nothing.
                    if (0 != (buttonID and AlertDialogFragment.BUTTON_ID_ITEMS)
                            && 0 == (buttonID and AlertDialogFragment.BUTTON_ID_ITEMS.inv())) {
                        // データセットから削除
                        OwnershipDataSet.dataSet().deleteOwnership(ownership.ownership.ownershipId)

                        // リフレッシュ
                        ownershipListFragment.refresh()
                    }
                }
                // The delete message is passed as the single list item, so tapping it is the
                // confirmation, and Cancel is the only button.
                confirmAlert.show(supportFragmentManager,
                    getString(R.string.confirm_delete_ownership_title) ?: "",
                    arrayOf(applicationContext.resources.getString(R.string.top_delete_ownership_message)),
                    AlertDialogFragment.BUTTON_ID_CANCEL)
            }
        }
        alert.setDeclineButtonLabel(resources.getString(R.string.button_do_delete))
        alert.show(supportFragmentManager,
            ownership.ownership.keyword,
            message,
            AlertDialogFragment.BUTTON_ID_OK or AlertDialogFragment.BUTTON_ID_CANCEL)
    }


    // --------------------------------------------------------------------------- //
    // Life Cycle
    // --------------------------------------------------------------------------- //
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ツールバーセットアップ
        val toolbar = findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.common_return_arrow)
            setNavigationOnClickListener { finish() }
        }

        // TOPバー
        toolbar.findViewById<TextView>(R.id.title).text = pageTitle

        // Runs only on first creation. After recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy in the container.
        if (null == savedInstanceState) {
            // リストフラグメントをセットアップ
            supportFragmentManager.beginTransaction()
                .add(R.id.container, ownershipListFragment)
                .commit()
        }
    }

    /**
     * Called for freshly added and restored fragments alike, so the open callback is reattached
     * after the activity is recreated.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)

        if (fragment is OwnershipListFragment) {
            // set listener
            fragment.onOpenOwnership = { ownership -> openOwnership(ownership) }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // All three checks must pass. A cancelled picker or an unknown request leaves the data set
        // unchanged.
        if (Activity.RESULT_OK == resultCode && REQCODE_PRODUCT_SELECT == requestCode && data != null) {
            ProductSelectActivity.getResult(data).let {
                // product_id is always written. line is written only when the picker returned one,
                // so a null line keeps the stored value.
                OwnershipDataSet.dataSet().apply {
                    // ProductIDを更新
                    updateOwnership(OwnershipUpdate.LongUpdate(it.ownershipId, "product_id", it.productId))

                    // ラインを更新
                    it.line?.let { line ->
                        updateOwnership(OwnershipUpdate.StringUpdate(it.ownershipId, "line", line))
                    }
                }
            }
        }
    }
}
