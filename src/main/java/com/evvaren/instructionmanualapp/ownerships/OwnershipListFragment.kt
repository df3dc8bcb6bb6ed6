/*
 * Shows the ownerships of one tab either as a list split into collapsible accordion groups or as a
 * grid whose cells can be multi-selected for deletion, and lets the user edit a factory name and
 * image. The tab style and query parameters travel through the arguments bundle as JSON strings
 * and are parsed lazily; the query parameters also yield the group key used for every call to
 * OwnershipDataSet. refresh() runs RefreshTask off the main thread, which buckets and sorts the
 * cached ownerships into OwnershipGroupItem values, and onRefresh hands them to the single
 * ListAdapter. fetchOwnerships pulls fresh data over the network and then calls refresh(), while
 * edit mode, dialogs, permissions and camera or gallery results share the adapter's selection set
 * and the pictureUri field.
 */
package com.evvaren.instructionmanualapp.ownerships

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button

import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.AdManager
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeDateTime
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.SerialExecutor
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.common.FixedScreenRatioImageView
import com.evvaren.instructionmanualapp.common.SyncPhotoCommunicator
import com.evvaren.instructionmanualapp.dataset.AccessLogger
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.model.AccordionGroup
import com.evvaren.instructionmanualapp.model.AccordionOrder
import com.evvaren.instructionmanualapp.model.OwnershipGroupKey
import com.evvaren.instructionmanualapp.model.OwnershipTabStyle
import com.evvaren.instructionmanualapp.model.OwnershipWithProduct
import com.evvaren.instructionmanualapp.settings.AuthSelectActivity
import com.evvaren.instructionmanualapp.top.TopFilterBarView
import com.evvaren.instructionmanualapp.top.TopFilterMenuFragment
import com.evvaren.instructionmanualapp.util.EventTracker
import com.evvaren.instructionmanualapp.util.Log

import java.lang.ref.WeakReference

import kotlin.math.min

class OwnershipListFragment : Fragment() {

    companion object {
        private val TAG = "OwnershipListFragment"

        /**
         * The two permission request codes and the two activity request codes are all distinct, so
         * onRequestPermissionsResult and onActivityResult can each dispatch on them without
         * overlap.
         */
        private val DO_TAKE_PICTURE_PERMS_REQUEST_WRITE_EXTERNAL_STORAGE = 1
        private val DO_CHOOSE_GALLERY_PERMS_REQUEST_WRITE_EXTERNAL_STORAGE = 2

        private val REQCODE_TAKE_PICTURE = 3
        private val REQCODE_CHOOSE_PICTURE = 4

        private val BUNDLE_TAB_NAME = "tab_name"
        private val BUNDLE_OWNERSHIP_TAB_STYLE = "ownership_tab_style"
        private val BUNDLE_QUERY_PARAMS = "query_params"

        /**
         * Held in the companion object, so one executor is shared by every instance of this
         * fragment and every RefreshTask is submitted to it.
         */
        private val SERIAL_EXECUTOR = SerialExecutor()

        fun newInstance(
                tabName: String,
                tabStyle: OwnershipTabStyle,
                queryParams: SafeJSONObject?
        ): OwnershipListFragment {
            val fragment = OwnershipListFragment()

            val args = Bundle()
            args.putString(BUNDLE_TAB_NAME, tabName)
            // Both the tab style and the query parameters are stored as JSON text because a Bundle
            // cannot hold these objects directly; the lazy properties below parse them back when
            // they are first read.
            args.putString(BUNDLE_OWNERSHIP_TAB_STYLE, SafeJSONObject.Builder(tabStyle.json).toString())
            args.putString(BUNDLE_QUERY_PARAMS, SafeJSONObject.Builder(queryParams).toString())

            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Set by the host; onOpenOwnership receives the tapped row or cell, and onUpdateOwnershipList
     * runs after each network fetch finishes.
     */
    var onOpenOwnership: ((OwnershipWithProduct) -> Unit)? = null
    var onUpdateOwnershipList: (() -> Unit)? = null

    private val tabName by lazy { requireArguments().getString(BUNDLE_TAB_NAME) }
    /**
     * Throws if the style argument is absent, so instances should come from newInstance;
     * onCreateView reads this first, so a missing argument fails as soon as the view is built.
     */
    private val ownershipTabStyle by lazy {
        val json = requireArguments().getString(BUNDLE_OWNERSHIP_TAB_STYLE)?.let { jsonString ->
            SafeJSONObject(jsonString)
        } ?: throw Exception()
        OwnershipTabStyle(json)
    }
    /**
     * Falls back to an empty JSON object when the argument is missing, so the group key and the
     * fetch payload are still built, just without parameters.
     */
    internal val queryParams by lazy {
        requireArguments().getString(BUNDLE_QUERY_PARAMS)?.let { jsonString ->
            SafeJSONObject(jsonString)
        } ?: SafeJSONObject.Builder().build()
    }

    internal val groupKey by lazy {
        OwnershipGroupKey(queryParams)
    }

    /**
     * Created together with the fragment rather than with its view, so the selection set and the
     * submitted groups outlive a view rebuild; setAdapter attaches it to each new RecyclerView.
     */
    private val listAdapter = ListAdapter()
    private var adManager: AdManager? = null
    private var categoryFilter: String? = null

    internal var factoryLayout : OwnershipListFactoryView? = null

    private var pictureUri: Uri? = null

    /**
     * OPENING and CLOSING are transient states held for one animation period by the toggle handler
     * in setAdapter, after which the group settles to OPEN or CLOSE.
     */
    enum class AccordionStatus {
        OPEN, OPENING, CLOSE, CLOSING
    }

    data class OwnershipGroupItem(
            val group: AccordionGroup,
            var status: AccordionStatus,
            var ownerships: ArrayList<OwnershipWithProduct>) {

        /**
         * A group with no ownerships still shows its header unless its empty setting is "hidden";
         * a group that has ownerships always shows.
         */
        val visible: Boolean
            get() = ownerships.isNotEmpty() || group.empty != "hidden"

        /**
         * Number of child rows the adapter renders for this group: none when closed, all when
         * open, and at most ACCORDION_ANIMATION_LIMIT while animating, so a group of 30 animates
         * only 12 rows and a group of 5 animates all 5.
         */
        val size: Int
            get() = when (status) {
                AccordionStatus.CLOSE -> 0
                AccordionStatus.OPEN -> ownerships.size
                AccordionStatus.CLOSING, AccordionStatus.OPENING -> min(ownerships.size, ACCORDION_ANIMATION_LIMIT)
            }

        companion object {
            const val ACCORDION_ANIMATION_LIMIT = 12
        }
    }

    data class OwnershipListItem(
            val groupItem: OwnershipGroupItem,
            val ownership: OwnershipWithProduct
    )

    /**
     * Shown in place of the factory editors when the user is not signed in; it offers paths to
     * AuthSelectActivity.
     */
    class UserRegistrationGuideDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            super.onCreate(savedInstanceState)

            val dialog = Dialog(requireContext())
            dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setContentView(R.layout.fragment_user_registration_guide)
            dialog.findViewById<Button>(R.id.cancelButton)?.setOnClickListener {
                dismiss()
            }
            dialog.findViewById<Button>(R.id.okButton)?.setOnClickListener {
                activity?.let {
                    startActivity(AuthSelectActivity.newIntent(it))
                }
                dialog.dismiss()
            }
            // Unlike the OK button, signing in first checks for pending ownership updates and
            // shows the pending dialog instead of opening sign-in when there are any.
            dialog.findViewById<Button>(R.id.signiInButton)?.setOnClickListener {
                activity?.let {
                    if (OwnershipDataSet.dataSet().hasPendingUpdate(it)) {
                        AlertDialogFragment().showPendingDialog(it) {}
                    } else {
                        startActivity(AuthSelectActivity.newIntent(it))
                    }
                }
                dialog.dismiss()
            }

            return dialog
        }

        fun show(aManager: FragmentManager) {
            try {
                // FragmentManager throws IllegalStateException when a dialog is shown after the
                // host state has been saved; the exception is caught here so a late tap does not
                // crash the app.
                show(aManager, null)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }

    }

    class RefreshTask(
        fragment: OwnershipListFragment,
        private val accordionOrder: AccordionOrder,
        private val groupKey: OwnershipGroupKey,
        private val categoryFilter: String?
    ) : AsyncTask<Void, Void, List<OwnershipGroupItem>>() {
        /**
         * Holding the fragment weakly lets it be destroyed while the task runs; if it is gone,
         * doInBackground returns an empty list and onPostExecute does nothing.
         */
        private val weakFragment = WeakReference(fragment)

        override fun doInBackground(vararg params: Void?): List<OwnershipGroupItem> {
            val groupItems = ArrayList<OwnershipGroupItem>()
            val context = weakFragment.get()?.context ?: return groupItems

            // A stored value of true for a group key means that accordion was left closed, so it
            // starts as CLOSE and every other group starts as OPEN.
            val accordionStates = OwnershipDataSet.dataSet().loadAccordionStates(context, groupKey)

            accordionOrder.sortedKeys.forEach { key ->
                val status = if (accordionStates[key] == true) AccordionStatus.CLOSE else AccordionStatus.OPEN
                // Keys listed in sortedKeys without a matching group are skipped, so the resulting
                // groups keep the order of sortedKeys.
                val group = accordionOrder.accordionGroups[key] ?: return@forEach
                groupItems.add(OwnershipGroupItem(group, status, ArrayList()))
            }

            // filter ownerships to accordions
            fun filterAccordionOwnerships(ownerships: List<OwnershipWithProduct>, groupItems: List<OwnershipGroupItem>): Map<String, ArrayList<OwnershipWithProduct>> {
                // Groups whose empty setting is "shown" are seeded with an empty bucket so they
                // exist in the map even if no ownership lands in them.
                val accordionNames = HashMap<String, ArrayList<OwnershipWithProduct>>()
                groupItems.filter { it.group.empty == "shown" }.forEach {
                    accordionNames[it.group.name] = ArrayList()
                }
                val groupLookup = groupItems.map { it.group.name to it }.toMap()

                // A non-null category filter keeps only ownerships whose product category group
                // matches exactly; ownerships without a product are dropped while a filter is set.
                val filteredOwnerships = categoryFilter?.let { category ->
                    ownerships.filter { category == it.product?.category?.group }
                } ?: ownerships

                // The ownership field that picks the bucket depends on the accordion order's name;
                // a missing date, origin, line or product yields an empty string, and an unknown
                // order name yields null.
                filteredOwnerships.forEach { ownershipWithProduct ->
                    val accordion = when (accordionOrder.name) {
                        "recent" -> "recent"
                        "purchased_on" -> ownershipWithProduct.ownership.purchasedOn?.getYear() ?: ""
                        "registered_on" -> ownershipWithProduct.ownership.registeredOn?.getYear() ?: ""
                        "origin" -> ownershipWithProduct.ownership.linkageOrigin ?: ""
                        "status" -> ownershipWithProduct.ownership.status.value
                        "line" -> ownershipWithProduct.ownership.line ?: ""
                        "manufacturer" -> ownershipWithProduct.product?.manufacturer ?: ""
                        "category" -> ownershipWithProduct.product?.category?.group ?: ""
                        else -> null
                    }.let { key ->
                        if (!groupLookup.containsKey(key) && groupLookup.containsKey("*")) {
                            "*"
                        } else {
                            // A key that matches no group is redirected to the "*" group when one
                            // exists, so a purchase year with no group of its own, or an empty
                            // key, lands in "*"; with no "*" group the key is kept and its bucket
                            // matches no group, so those ownerships are not shown.
                            key
                        }
                    }
                    // Only a null key, from an unknown order name with no "*" group, skips the
                    // ownership entirely.
                    if (accordion != null) {
                        accordionNames.getOrPut(accordion) { ArrayList() }.add(ownershipWithProduct)
                    }
                }

                return accordionNames
            }

            // Reads the cached group on the background thread; with nothing cached every bucket
            // stays empty and only headers allowed by visible appear.
            val ownershipGroup = OwnershipDataSet.dataSet().currentGroup(groupKey)
            val ownershipsWithProduct = ownershipGroup?.ownershipsWithProduct ?: emptyList()
            val accordionNames = filterAccordionOwnerships(ownershipsWithProduct, groupItems)
            groupItems.forEach { groupItem ->
                groupItem.ownerships = accordionNames[groupItem.group.name] ?: ArrayList()
                // Empty groups need no sorting; the assignment above has already given them a
                // fresh list.
                if (groupItem.ownerships.isEmpty()) {
                    return@forEach
                }

                // sort ownerships by accordion
                groupItem.ownerships.sortWith(Comparator { o1, o2 ->
                    val p1 = o1.product != null
                    val p2 = o2.product != null
                    // Each orderBy entry is tried in turn and the first one that tells the two
                    // ownerships apart decides; an unknown field name compares as equal and moves
                    // on to the next entry.
                    for (orderBy in groupItem.group.orderBy) {
                        // A leading '-' or '+' is stripped to get the field name; '-' inverts the
                        // result below, and '+' or no prefix keeps it.
                        val field = if (orderBy[0] == '-' || orderBy[0] == '+') orderBy.substring(1) else orderBy
                        val compare = when (field) {
                            "recent" -> {
                                val logger = AccessLogger.sharedInstance()
                                val a1 = logger.lastAccessedForOwnership(o1.ownership.ownershipId)
                                val a2 = logger.lastAccessedForOwnership(o2.ownership.ownershipId)
                                SafeDateTime.compare(a1, a2)
                            }
                            "purchased_on" -> o1.compareByPurchasedDate(o2, 1)
                            "registered_at" -> o1.compareByRegisteredDate(o2, 1)
                            "category" -> when {
                                // Ownerships that have a product sort before those that do not:
                                // with o1 lacking a product and o2 having one the result is 1, so
                                // o1 goes after o2, unless the entry carries a '-' prefix, which
                                // reverses this.
                                p1!=p2 -> if (p2) 1 else -1
                                p1&&p2 -> {
                                    // Category comparison takes its rank from the category groups
                                    // of the group cached now, read again for each comparison.
                                    val categoryGroups = OwnershipDataSet.dataSet().currentGroup(groupKey)?.categoryGroups ?: emptyList()
                                    o1.product!!.compareByCategory(o2.product!!, categoryGroups)
                                }
                                else -> 0 }
                            "category_order" -> when {
                                p1!=p2 -> if (p2) 1 else -1
                                p1&&p2 -> o1.product!!.compareByCategoryOrder(o2.product!!)
                                else -> 0 }
                            "manufacturer" -> when {
                                p1!=p2 -> if (p2) 1 else -1
                                p1&&p2 -> o1.product!!.compareByManufacturer(o2.product!!)
                                else -> 0 }
                            "status" -> o1.compareByStatus(o2)
                            "id" -> o1.compare(o2)
                            else -> 0 }
                        if (compare != 0) {
                            return@Comparator compare * (if (orderBy[0] == '-') -1 else 1)
                        }
                    }
                    // When every orderBy entry ties, the ownerships' own compare decides, so the
                    // order does not depend only on the input order.
                    o1.compare(o2)
                })
            }

            return groupItems
        }

        override fun onPostExecute(newGroupItems: List<OwnershipGroupItem>) {
            weakFragment.get()?.onRefresh(newGroupItems)
        }
    }

    /**
     * Latest groups delivered by onRefresh; the adapter keeps its own reference to the same list.
     */
    private var currentGroups: List<OwnershipGroupItem> = ArrayList()

    class ListAdapter : RecyclerView.Adapter<ListAdapter.ViewHolder>() {
        var onOpenOwnership: ((OwnershipWithProduct) -> Unit)? = null
        var onToggleAccordion: ((OwnershipGroupItem) -> Unit)? = null
        var onToggleCell: ((Int) -> Unit)? = null
        // Ownership ids of the grid cells picked in edit mode; deleteOwnerships receives this very
        // set, and setEditable clears it.
        val selectedOwnerships = mutableSetOf<Long>()

        enum class ViewType {
            UNKNOWN, GROUP, ITEM
        }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

        private var currentGroups = listOf<OwnershipGroupItem>()
        private var withAccordion = false
        private var grid = false
        private var editable = false

        // Leaving or entering edit mode drops any selection and reports a count of zero, which the
        // fragment uses to disable the delete button.
        fun setEditable(editable: Boolean) {
            this.editable = editable
            selectedOwnerships.clear()
            onToggleCell?.invoke(selectedOwnerships.size)
            notifyDataSetChanged()
        }

        fun submitGroups(groupItems: List<OwnershipGroupItem>, withAccordion: Boolean, grid: Boolean) {
            this.currentGroups = groupItems
            this.withAccordion = withAccordion
            this.grid = grid
            notifyDataSetChanged()
        }

        override fun getItemViewType(position: Int): Int {
            return when (getItem(position)) {
                is OwnershipGroupItem -> ViewType.GROUP
                is OwnershipListItem -> ViewType.ITEM
                else -> ViewType.UNKNOWN
            }.ordinal
        }

        // One header row per visible group when accordions are shown, plus each group's size.
        // Example: groups A (OPEN, 3), B (CLOSE, 2) and C (OPEN, 1) with headers give 1+3 + 1+0 +
        // 1+1 = 7 rows.
        override fun getItemCount(): Int {
            var count = 0
            currentGroups.forEach { groupItem ->
                if (groupItem.visible) {
                    if (withAccordion) {
                        count++
                    }
                    count += groupItem.size
                }
            }
            return count
        }

        // Maps a flat position back to a header or row by walking the visible groups in the same
        // way getItemCount counts them. With the groups above, position 5 passes A (base 0, header
        // skipped, base becomes 1, then 4 after its 3 rows), then B (header at 4, no rows, base
        // 5), and returns C's header; a position past the end returns null.
        private fun getItem(position: Int): Any? {
            var base = 0
            currentGroups.forEach { groupItem ->
                if (groupItem.visible) {
                    if (withAccordion) {
                        if (position == base) {
                            return groupItem
                        }
                        base++
                    }
                    if (position < base + groupItem.size) {
                        return OwnershipListItem(groupItem, groupItem.ownerships[position - base])
                    }
                    base += groupItem.size
                }
            }
            return null
        }

        // Headers are offset by 0x100000000 so, with stable ids turned on in setAdapter, a
        // header's id differs from any ownership id below that value; positions that match no item
        // return -1.
        override fun getItemId(position: Int): Long {
            val item = getItem(position)
            return when (item) {
                is OwnershipGroupItem -> 0x100000000L + item.group.index
                is OwnershipListItem -> item.ownership.ownership.ownershipId
                else -> -1
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // viewType is the ordinal from getItemViewType; the adapter's grid flag decides
            // whether an item becomes a grid cell or a list row.
            return when (ViewType.values()[viewType]) {
                ViewType.GROUP -> ViewHolder(OwnershipListLabelView(parent.context))
                ViewType.ITEM -> if (grid) {
                    ViewHolder(OwnershipGridItemView(parent.context))
                } else {
                    ViewHolder(OwnershipListItemView(parent.context))
                }
                else -> throw NotImplementedError()
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = getItem(position)

            when (val view = holder.itemView) {
                is OwnershipListLabelView -> {
                    item as OwnershipGroupItem
                    view.init(item)
                    view.setOnClickListener {
                        onToggleAccordion?.invoke(item)
                    }
                }
                is OwnershipListItemView -> {
                    item as OwnershipListItem
                    view.setOwnership(item.ownership.ownership, item.ownership.product)
                    view.setOnClickListener {
                        onOpenOwnership?.invoke(item.ownership)
                    }

                    val status = item.groupItem.status

                    val defaultHeight = view.context.resources.getDimension(R.dimen.ownership_list_view_view_image_height).toInt()
                    // Recycled rows may carry a height left by an earlier animation, so open rows
                    // are reset to the standard image height.
                    if (status == AccordionStatus.OPEN) {
                        val layoutParams = view.layoutParams
                        if (layoutParams == null) {
                            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight)
                        } else if (layoutParams.height != defaultHeight) {
                            layoutParams.height = defaultHeight
                            view.layoutParams = layoutParams
                        }
                    } else if (status == AccordionStatus.CLOSING || status == AccordionStatus.OPENING) {
                        // Closing animates from the full height down to 1 pixel, and opening
                        // animates from 3 pixels up to the full height, over the same duration the
                        // toggle handler waits before settling the status.
                        val initialHeight = if (status == AccordionStatus.CLOSING) defaultHeight else 3
                        val finalHeight = if (status == AccordionStatus.CLOSING) 1 else defaultHeight
                        ValueAnimator.ofInt(initialHeight, finalHeight).apply {
                            addUpdateListener { animator ->
                                if (item.groupItem.status == AccordionStatus.CLOSING || item.groupItem.status == AccordionStatus.OPENING) {
                                    val layoutParams = view.layoutParams
                                    layoutParams.height = animator.animatedValue as Int
                                    view.layoutParams = layoutParams
                                }
                            }
                            setDuration(view.context.resources.getInteger(R.integer.accordion_animation_sec).toLong())
                        }.start()
                    }
                }
                is OwnershipGridItemView -> {
                    item as OwnershipListItem
                    view.setOwnership(item.ownership.ownership, item.ownership.product)
                    view.setOnClickListener {
                        if (editable) {
                            // toggleCell returns the cell's new selected state, and the id is
                            // added to or removed from the selection to match before the new count
                            // is reported.
                            val newSelected = (view as OwnershipGridItemView).toggleCell()
                            if (newSelected) {
                                selectedOwnerships.add(item.ownership.ownership.ownershipId)
                            } else if (!newSelected) {
                                selectedOwnerships.remove(item.ownership.ownership.ownershipId)
                            }
                            onToggleCell?.invoke(selectedOwnerships.size)
                        } else {
                            onOpenOwnership?.invoke(item.ownership)
                        }
                    }
                    // Bound after the click listener so a recycled cell shows the edit state and
                    // the selection of the ownership it now displays.
                    view.setEditable(editable, selectedOwnerships.contains(item.ownership.ownership.ownershipId))
                }
                else -> throw NotImplementedError()
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return when (ownershipTabStyle.layout) {
            OwnershipTabStyle.OwnershipDisplayStyle.LIST ->
                inflater.inflate(R.layout.fragment_ownershiplist, container, false)
            OwnershipTabStyle.OwnershipDisplayStyle.GRID ->
                inflater.inflate(R.layout.fragment_ownershipgrid, container, false)
        }
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)

        when (ownershipTabStyle.layout) {
            OwnershipTabStyle.OwnershipDisplayStyle.LIST -> {
                rootView.findViewById<RecyclerView>(R.id.listView)?.let {
                    setAdapter(it)
                    // Default item animations are turned off for the list, where accordion rows
                    // animate their own height.
                    it.layoutManager = LinearLayoutManager(
                            requireContext(), LinearLayoutManager.VERTICAL, false)
                    it.itemAnimator = null
                    it.addItemDecoration(DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL))
                }

                val coverView = rootView.findViewById<FixedScreenRatioImageView>(R.id.cover_image)
                // The cover stays hidden until the image callback fires; with no cover configured
                // an empty URL is passed.
                CacheManager.loadImage(
                    coverView,
                    ownershipTabStyle.cover?.imageUrl ?: "",
                    null,
                    null) { _, _ ->
                    coverView.visibility = View.VISIBLE
                }
            }
            OwnershipTabStyle.OwnershipDisplayStyle.GRID -> {
                rootView.findViewById<RecyclerView>(R.id.gridView)?.let {
                    setAdapter(it)
                    it.layoutManager = GridLayoutManager(
                            requireContext(), getGridColumnCount(), GridLayoutManager.VERTICAL, false)
                    it.itemAnimator = DefaultItemAnimator()
                }
            }
        }

        // The factory layout starts hidden; refresh() still asks it to reload its name and image
        // whenever it exists.
        factoryLayout = rootView.findViewById<OwnershipListFactoryView>(R.id.factorylayout)?.apply {
            this.visibility = View.GONE
        }

        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            fetchOwnerships(true)
        }

        rootView.findViewById<TopFilterBarView?>(R.id.topFilterBar)?.let {
            val title = getString(R.string.top_filter_bar_title_sort_and_filter)
            it.title = title
            it.setListeners(
                    { showMenu() },
                    { setEditMode(true) },
                    { setEditMode(false) },
                    { deleteOwnerships(listAdapter.selectedOwnerships) }
            )
        }

        // The ad manager is created only once per fragment instance, so building the view again
        // reuses it instead of initialising ads again.
        if (adManager == null) {
            adManager = AdManager(requireActivity(), AdManager.ADS_API_PARAMS_SCREEN_OWNERSHIPS_TAB).also {
                it.initAds(
                        rootView.findViewById(R.id.adView),
                        rootView.findViewById(R.id.nativeView),
                        rootView.findViewById(R.id.adFrame))
            }
        }

        // Draws whatever is cached right away; onStart and onResume refresh or fetch again
        // afterwards.
        refresh()
    }

    /**
     * Runs on every view creation and replaces the adapter's callbacks, so each one captures the
     * current RecyclerView.
     */
    private fun setAdapter(listView: RecyclerView) {
        listAdapter.setHasStableIds(true)
        listAdapter.onToggleCell = { count ->
            view?.findViewById<TopFilterBarView?>(R.id.topFilterBar)?.enableDeleteButton(count > 0)
        }
        listAdapter.onOpenOwnership = {
            onOpenOwnership?.invoke(it)
        }
        // A tap on an OPEN or OPENING group closes it, and any other status opens it; the
        // intermediate status drives the row animations, and after the animation period the final
        // status is set and the list redrawn.
        listAdapter.onToggleAccordion = { groupItem ->
            // animate the group, then settle into its final state
            val closing = groupItem.status == AccordionStatus.OPEN || groupItem.status == AccordionStatus.OPENING
            groupItem.status = if (closing) AccordionStatus.CLOSING else AccordionStatus.OPENING
            listAdapter.notifyDataSetChanged()
            listView.postDelayed({
                groupItem.status = if (closing) AccordionStatus.CLOSE else AccordionStatus.OPEN
                listAdapter.notifyDataSetChanged()
            }, resources.getInteger(R.integer.accordion_animation_sec).toLong())
        }
        listView.adapter = listAdapter
    }

    /**
     * When signed in, offers a text dialog prefilled with the stored factory name and posts the
     * result on OK; otherwise shows the registration guide.
     */
    private fun showFactoryNameEditDialog() {
        val aManager = fragmentManager ?: return

        if(SettingData.sharedInstance().isSignedIn()) {
            val dialog = AlertDialogFragment()
            dialog.editString = SettingData.sharedInstance().factoryName
            dialog.clickListener = { alert, buttonId ->
                if (buttonId == AlertDialogFragment.BUTTON_ID_OK) {
                    val newName: String? = alert.editString
                    postFactoryName(newName)
                }
                alert.dismiss()
            }
            dialog.show(aManager,
                resources.getString(R.string.ownership_list_input_dialog_title),
                resources.getString(R.string.ownership_list_input_factory_name),
                AlertDialogFragment.BUTTON_ID_OK or AlertDialogFragment.BUTTON_ID_CANCEL)
        }
        else{
            val dialog = UserRegistrationGuideDialogFragment()
            dialog.show(aManager)
        }
    }

    /**
     * Only the grid depends on orientation and screen size, so just its span count is recomputed
     * when the configuration changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (ownershipTabStyle.layout == OwnershipTabStyle.OwnershipDisplayStyle.GRID) {
            view?.findViewById<RecyclerView>(R.id.gridView)?.let {
                (it.layoutManager as GridLayoutManager).spanCount = getGridColumnCount()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        refresh()
    }

    override fun onResume() {
        super.onResume()
        adManager?.let { it.onResume(0,0,tabName,queryParams) }

        // Each resume starts outside edit mode with an empty selection.
        setEditMode(false)

        // auto fetch
        if (OwnershipDataSet.dataSet().fetchNeeded(groupKey)) {
            // The group is marked as fetched before the request is issued, not in its completion
            // callback.
            OwnershipDataSet.dataSet().setFetched(groupKey)
            fetchOwnerships()
        }
        EventTracker.Event.OwnershipsShowList(tabName).send()
    }

    override fun onPause() {
        super.onPause()
        setEditMode(false)
        adManager?.onPause()
    }

    /**
     * The masked screenLayout value is compared with SCREENLAYOUT_SIZE_LARGE, so large and xlarge
     * screens count as tablets; portrait gives 5 columns on a tablet and 2 otherwise, landscape
     * always gives 5, and an undefined orientation gives 2.
     */
    private fun getGridColumnCount(): Int {
        val isTablet = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
        return when (resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> if (isTablet) 5 else 2
            Configuration.ORIENTATION_LANDSCAPE -> 5
            else -> 2
        }
    }

    /**
     * Any dialog found under the tag "AlertDialogFragment" is dismissed so that it does not
     * outlive the mode change, then the adapter and the filter bar are switched together.
     */
    internal fun setEditMode(edit: Boolean) {
        // close alert dialog
        fragmentManager?.findFragmentByTag("AlertDialogFragment")?.also {
            fragmentManager?.beginTransaction()?.remove(it)
            (it as DialogFragment).dismiss()
        }

        listAdapter.setEditable(edit)
        view?.findViewById<TopFilterBarView?>(R.id.topFilterBar)?.toggleEditMenu(edit)
    }

    /**
     * The adapter's live selection set is passed in, and on OK it is deleted before
     * setEditMode(false) clears that same set; in the other order the deletion would get an empty
     * set.
     */
    private fun deleteOwnerships(selectedOwnerships: Set<Long>) {
        val dialog = AlertDialogFragment()
        dialog.clickListener = { _, buttonId ->
            if (buttonId == AlertDialogFragment.BUTTON_ID_OK) {
                OwnershipDataSet.dataSet().deleteOwnerships(selectedOwnerships)
                setEditMode(false)
                refresh()
            }
            dialog.dismiss()
        }

        fragmentManager?.let {
            val title = context?.resources?.getString(R.string.product_details_unregist) ?: ""
            // The count is passed both to choose the plural form and as the format argument, so
            // selecting 3 cells gives the plural message containing 3.
            val message = resources.getQuantityString(R.plurals.ownershipgrid_delete_message, selectedOwnerships.size, selectedOwnerships.size)
            val buttons = AlertDialogFragment.BUTTON_ID_CANCEL or AlertDialogFragment.BUTTON_ID_OK
            dialog.show(it, title, message, buttons)
        }
    }

    /**
     * A blocking progress dialog appears only when nothing is cached for the group yet; the
     * pull-to-refresh spinner appears for a forced fetch or that same first fetch.
     */
    private fun fetchOwnerships(forceFetch: Boolean = false) {
        val group = OwnershipDataSet.currentGroup(groupKey)

        // Show progress dialog
        val dialog = if (group == null) AlertDialogFragment() else null
        fragmentManager?.let {
            if (dialog != null) {
                val title = context?.resources?.getString(R.string.message_dialog_title) ?: ""
                val message = context?.resources?.getString(R.string.ownership_list_first_fetch_dialog_message)
                dialog.show(it, title, message, AlertDialogFragment.BUTTON_ID_NONE)
            }
        }

        // Show refresh indicator at heading.
        if (forceFetch || group == null) {
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.apply {
                isRefreshing = true
            }
        }

        val payload = NetworkManager.Payload()
        // Every string entry of the query parameters is copied into the request payload.
        queryParams.forEachString { key, value ->
            payload.add(key, value)
        }

        // Shared by both callbacks passed to invokeHomeApi, so whichever one runs, the spinner
        // stops, the first-fetch dialog closes, the list is rebuilt and the host is notified.
        val update = {
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.let {
                it.isRefreshing = false
            }

            dialog?.dismiss()

            refresh()

            onUpdateOwnershipList?.invoke()
        }

        APICommunicator.invokeHomeApi(
                {
                    OwnershipDataSet.dataSet().fetchOwnerships(groupKey, payload) { update() }
                },
                { update() })
    }

    /**
     * Without an accordion order, or once detached from a context, the list is cleared at once
     * instead of starting a background task.
     */
    fun refresh() {
        val accordionOrder = OwnershipDataSet.dataSet().getAccordionOrder(groupKey)
        if (accordionOrder == null || context == null) {
            onRefresh(emptyList())
        } else {
            RefreshTask(this, accordionOrder, groupKey, categoryFilter).executeOnExecutor(SERIAL_EXECUTOR)
        }

        factoryLayout?.refreshName()
        factoryLayout?.refreshImage()
    }

    /**
     * The list layout shows accordion headers and the grid does not; the grid's edit menu is
     * enabled only when at least one cell is present.
     */
    private fun onRefresh(newGroupItems: List<OwnershipGroupItem>) {
        currentGroups = newGroupItems
        when (ownershipTabStyle.layout) {
            OwnershipTabStyle.OwnershipDisplayStyle.LIST -> {
                listAdapter.submitGroups(currentGroups, true, false)
            }
            OwnershipTabStyle.OwnershipDisplayStyle.GRID -> {
                listAdapter.submitGroups(currentGroups, false, true)
                view?.findViewById<TopFilterBarView?>(R.id.topFilterBar)?.enableEditMenu(listAdapter.itemCount > 0)
            }
        }
        // The empty guide shows only when the cached group exists and has zero ownerships; when
        // nothing is cached it stays hidden.
        updateGuide(OwnershipDataSet.dataSet().currentGroup(groupKey)?.ownerships?.size == 0)
    }

    private fun updateGuide(isEmpty: Boolean) {
        view?.findViewById<View?>(R.id.emptyView)?.let {
            it.visibility = if (isEmpty) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * A chosen accordion order is saved through OwnershipDataSet for this group key, while the
     * category filter is kept only in this fragment's field and is lost if the instance is
     * recreated.
     */
    private fun showMenu() {
        val group = OwnershipDataSet.dataSet().currentGroup(groupKey)
        val menu = TopFilterMenuFragment(
                OwnershipDataSet.dataSet().getAccordionOrder(groupKey),
                group?.orders ?: emptyList(),
                { selectedOrder ->
                    OwnershipDataSet.dataSet().setAccordionOrder(groupKey, selectedOrder)
                    refresh()
                },
                categoryFilter,
                group?.categoryGroups,
                { categoryGroup ->
                    categoryFilter = categoryGroup
                    refresh()
                }
        )
        menu.show(requireFragmentManager(), null)
    }

    /**
     * Sends the user's current profile values unchanged with only the factory name replaced, then
     * fetches ownerships again and reloads the displayed name.
     */
    private fun postFactoryName(factoryName: String?) {
        SettingData.sharedInstance().let { settingData ->
            settingData.setAfterUserProfile(
                settingData.province, settingData.birthYear, settingData.gender,
                settingData.familyConf1, settingData.familyConf2,
                settingData.jobCategory, settingData.factoryProvince,
                settingData.businessType, settingData.businessScale,
                factoryName)
        }

        fetchOwnerships()
        factoryLayout?.refreshName()
    }

    /**
     * Returns true only when a runtime permission request was just issued, in which case the
     * caller must wait for onRequestPermissionsResult; it returns false when everything is
     * granted, before API 23, or when there is no context.
     */
    internal fun checkPermissions(requestPermissions: Array<String>, requestCode: Int): Boolean {
        val context = context ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val needsRequest = requestPermissions.any {
                ActivityCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
            }
            if (needsRequest) {
                this.requestPermissions(requestPermissions, requestCode)
                return true
            }
        }

        return false
    }

    private fun showFactoryImageEditDialog() {
        val aManager = fragmentManager ?: return

        if(SettingData.sharedInstance().isSignedIn()) {
            context?.let { context ->
                val dialog = AlertDialogFragment()
                // Index 0 takes a photo and index 1 opens the gallery; each first checks the
                // storage permission and proceeds only when no request was needed.
                dialog.clickListener = { _, index ->
                    when (index) {
                        0 -> if (!checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), DO_TAKE_PICTURE_PERMS_REQUEST_WRITE_EXTERNAL_STORAGE)) {
                            takePicture()
                        }
                        1 -> if (!checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), DO_CHOOSE_GALLERY_PERMS_REQUEST_WRITE_EXTERNAL_STORAGE)) {
                            chooseGallery()
                        }
                    }
                    dialog.dismiss()
                }

                val title = resources.getString(R.string.ownership_photolist_photo)
                // A third delete entry is listed only when a factory image is already stored.
                val items = if (SettingData.sharedInstance().factoryImage.isNullOrEmpty()) {
                    arrayOf(
                        resources.getString(R.string.ownership_photolist_take_photo),
                        resources.getString(R.string.ownership_photolist_choose_gallery)
                    )
                } else {
                    arrayOf(
                        resources.getString(R.string.ownership_photolist_take_photo),
                        resources.getString(R.string.ownership_photolist_choose_gallery),
                        resources.getString(R.string.ownership_photolist_delete_photo)
                    )
                }
                dialog.show(aManager, title, items, AlertDialogFragment.BUTTON_ID_CANCEL)
            }
        }
        else{
            val dialog = UserRegistrationGuideDialogFragment()
            dialog.show(aManager)
        }

    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            DO_TAKE_PICTURE_PERMS_REQUEST_WRITE_EXTERNAL_STORAGE ->  {
                // Proceeds only when no permission was denied, so an empty result array also
                // counts as allowed.
                val allowed = grantResults.none { it == PackageManager.PERMISSION_DENIED }
                if (allowed) {
                    takePicture()
                }
            }
            DO_CHOOSE_GALLERY_PERMS_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                if (grantResults.none { it == PackageManager.PERMISSION_DENIED }) {
                    chooseGallery()
                }
            }
        }
    }

    internal fun takePicture() {
        // Inserts an empty MediaStore image row so the camera can write the full-size photo there;
        // the Uri is kept in a field because the camera result may carry no data, and it stays
        // null when there is no activity.
        pictureUri = this.activity?.let { activity ->
            val resolver = activity.contentResolver ?: return@let null
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    ContentValues().apply {
                        put(MediaStore.Images.Media.TITLE, "${System.currentTimeMillis()}.jpg")
                        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    })
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, pictureUri)
        }
        startActivityForResult(intent, REQCODE_TAKE_PICTURE)
    }

    internal fun chooseGallery() {
        val intent = Intent().apply {
            type = "image/*"
            action = Intent.ACTION_PICK
        }
        startActivityForResult(intent, REQCODE_CHOOSE_PICTURE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Cancelled or failed picks and captures are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            REQCODE_TAKE_PICTURE, REQCODE_CHOOSE_PICTURE -> {
                // A gallery pick returns its Uri in the intent data, while a camera capture falls
                // back to the Uri reserved in takePicture; the image is uploaded and the factory
                // layout reloads it when the upload calls back.
                val uri = intent?.data ?: pictureUri
                Log.d(TAG, "onActivityResult $uri")
                uri?.let { uri ->
                    activity?.let { activity ->
                        SyncPhotoCommunicator.uploadPhoto(activity, uri,
                                ApplicationData.sharedInstance().clientsUserFactoryProfileID(), ApplicationData.sharedInstance().apiClientUserFactoryImageUpload()) {
                            factoryLayout?.refreshImage()
                        }
                    }
                }
            }
        }
    }
}
