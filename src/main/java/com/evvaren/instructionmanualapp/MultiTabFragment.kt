/*
 * Shows one group of top tabs as horizontally paged child fragments. The group comes from the
 * PagerType argument, and its tab list is read from TopTabDataSet in onCreate and re-read on each
 * resume and changeTab. The pager adapter is rebuilt only when the list has actually changed. Each
 * child is matched back to its TopTab by the tab name stored in its arguments, so restored
 * children get the same callbacks as new ones. The selected page is written back to TopTabDataSet
 * and restored when the view is created.
 */
package com.evvaren.instructionmanualapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.evvaren.instructionmanualapp.articles.HotItemListFragment
import com.evvaren.instructionmanualapp.dataset.TopTabDataSet
import com.evvaren.instructionmanualapp.model.CurationArticle
import com.evvaren.instructionmanualapp.model.NotificationReader
import com.evvaren.instructionmanualapp.model.OwnershipTabStyle
import com.evvaren.instructionmanualapp.model.OwnershipWithProduct
import com.evvaren.instructionmanualapp.model.TopTab
import com.evvaren.instructionmanualapp.model.TopTabState
import com.evvaren.instructionmanualapp.notifications.NotificationListFragment
import com.evvaren.instructionmanualapp.ownerships.OwnershipListFragment
import com.evvaren.instructionmanualapp.productcontent.WebContentFragment
import com.evvaren.instructionmanualapp.top.TopTabEditActivity
import com.evvaren.instructionmanualapp.util.EventTracker

/**
 * One bottom-navigation tab of TopActivity: a pager with one child per TopTab of its location in
 * TopTabDataSet, a MultiTabTabView strip above it and an edit button that opens TopTabEditActivity.
 */
class MultiTabFragment : Fragment() {
    /**
     * Each pager kind maps to the TopTabDataSet location whose tab group it shows; newInstance
     * stores the enum's name.
     */
    enum class PagerType(val location: TopTabDataSet.TabLocation) {
        OWNERSHIPS(TopTabDataSet.TabLocation.OWNERSHIPS),
        CHANNELS(TopTabDataSet.TabLocation.CHANNELS),
        NOTIFICATIONS(TopTabDataSet.TabLocation.NOTIFICATIONS),
    }

    /**
     * Receives the children's open and update callbacks; each open is paired with the TopTab the
     * child belongs to.
     */
    interface Listener {
        fun onOpenOwnership(ownership: OwnershipWithProduct, tab: TopTab)
        fun onOpenCurationArticle(curationArticle: CurationArticle, tab: TopTab)
        fun onOpenNotification(notification: NotificationReader, tab: TopTab)
        fun onUpdate(tabLocation: TopTabDataSet.TabLocation)
    }

    companion object {
        private const val ARG_PAGER_TYPE = "pager_type"
        private const val ARG_TAB_NAME = "multi_tab_name"

        fun newInstance(type: PagerType) = MultiTabFragment().apply {
            arguments = Bundle().apply { putString(ARG_PAGER_TYPE, type.name) }
        }
    }

    private var listener: Listener? = null
    /**
     * Lazy because the arguments are readable only after creation. The !! and valueOf throw if the
     * fragment was made without newInstance or the stored name is unknown.
     */
    private val location by lazy { PagerType.valueOf(requireArguments().getString(ARG_PAGER_TYPE)!!).location }
    private var tabs: List<TopTab> = emptyList()
    private var viewPager: ViewPager2? = null
    private var tabView: MultiTabTabView? = null
    /** A tab asked for before the view exists, shown once it does. */
    private var pendingTabName: String? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, so the attach listener can already match children that are
        // restored during that call.
        tabs = TopTabDataSet.getTabGroup(location) ?: emptyList()
        // Children made by the pager, and those restored by super.onCreate after recreation,
        // report through the listener.
        childFragmentManager.addFragmentOnAttachListener { _, child ->
            val tab = tabs.firstOrNull { it.name == child.arguments?.getString(ARG_TAB_NAME) } ?: return@addFragmentOnAttachListener
            // listener is read at call time, so setListener may run after the children attach;
            // while it is null, the callbacks are dropped.
            val onUpdate: () -> Unit = { listener?.onUpdate(location) }
            when (child) {
                is OwnershipListFragment -> {
                    child.onOpenOwnership = { listener?.onOpenOwnership(it, tab) }
                    child.onUpdateOwnershipList = onUpdate
                }
                is HotItemListFragment -> {
                    child.onOpenCurationArticle = { listener?.onOpenCurationArticle(it, tab) }
                    child.onUpdateHotItemList = onUpdate
                }
                is NotificationListFragment -> {
                    child.onOpenNotification = { listener?.onOpenNotification(it, tab) }
                    child.onUpdateNotificationList = onUpdate
                }
                is WebContentFragment -> child.onUpdateWebContent = onUpdate
            }
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_multi_tab, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pager = view.findViewById<ViewPager2>(R.id.viewPager)
        val strip = view.findViewById<MultiTabTabView>(R.id.tabView)
        viewPager = pager
        tabView = strip
        // A strip tap changes the page with animation; onPageSelected below then updates the strip
        // and the saved state.
        strip.setOnTabSelected { pager.currentItem = it }
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // True only while the user drags, so the strip can tell a finger drag from a settling
            // or programmatic scroll.
            private var dragging = false

            override fun onPageScrollStateChanged(state: Int) {
                dragging = state == ViewPager2.SCROLL_STATE_DRAGGING
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // positionOffset is the fraction of the way toward the next page, so the indicator
                // can move between two tabs.
                strip.updateIndicator(position, positionOffset, dragging)
            }

            override fun onPageSelected(position: Int) {
                strip.update(position)
                // Persisting the position lets onViewCreated reopen on the same page.
                TopTabDataSet.updateTabState(location, TopTabState(position))
                tabs.getOrNull(position)?.let { EventTracker.ScreenView.MultiTabFragmentChildScreen(it.name).send() }
            }
        })
        view.findViewById<View>(R.id.editButton).setOnClickListener {
            startActivity(TopTabEditActivity.newIntent(requireContext(), location))
        }
        // With no saved state the pager starts on page 0; showTabs clamps an index that is past
        // the end.
        showTabs(TopTabDataSet.getTabState(location)?.currentPage ?: 0)
    }

    override fun onResume() {
        super.onResume()
        EventTracker.ScreenView.MultiTabFragmentScreen(location.locationName).send()
        // refreshTabs runs before the emptiness check below, so the check sees the freshly read
        // list. The API's first callback refreshes only while the fragment is still resumed.
        refreshTabs()
        // On the first run no tabs are stored yet: the home API brings them.
        if (tabs.isEmpty()) APICommunicator.invokeHomeApi({ if (isResumed) refreshTabs() }, {})
    }

    private fun refreshTabs() {
        // The tabs may have been reordered, added or removed (TopTabEditActivity, the home API).
        val newTabs = TopTabDataSet.getTabGroup(location) ?: emptyList()
        // Rebuilds when the size differs or any pair compared by TopTab.differ differs; otherwise
        // only the strip is redrawn, and the children and page stay.
        if (newTabs.size != tabs.size || newTabs.zip(tabs).any { (a, b) -> a.differ(b) }) {
            // The current tab is remembered by name. For example, on B of [A,B,C], a new list
            // [C,B] reopens at index 1; a removed tab gives -1, which is coerced to 0.
            val current = tabs.getOrNull(viewPager?.currentItem ?: 0)?.name
            tabs = newTabs
            showTabs(newTabs.indexOfFirst { it.name == current }.coerceAtLeast(0))
        } else {
            tabView?.setTab(tabs)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment outlives its view, so the views are dropped here; showTabs and changeTab
        // check them for null.
        viewPager = null
        tabView = null
    }

    private fun showTabs(page: Int) {
        // Without a view nothing happens; onViewCreated calls this again once the view exists.
        val pager = viewPager ?: return
        tabView?.setTab(tabs)
        // A new adapter is set on every call, tied to this fragment's lifecycle and child fragment
        // manager. ids is fixed when the adapter is made, while the count and createFragment read
        // the tabs field.
        pager.adapter = object : FragmentStateAdapter(this) {
            // Ids follow the tab names, so a reordered list keeps each child with its tab.
            private val ids = tabs.map { it.name.hashCode().toLong() }

            override fun getItemCount() = tabs.size
            override fun getItemId(position: Int) = ids[position]
            // Must agree with getItemId, so children whose tab is gone are recognised as stale and
            // removed.
            override fun containsItem(itemId: Long) = ids.contains(itemId)
            override fun createFragment(position: Int) = createChild(tabs[position])
        }
        // A name saved by changeTab before the view existed wins over page when it is found in
        // tabs. It is used only once, whether or not it was found.
        val target = pendingTabName?.let { name -> tabs.indexOfFirst { it.name == name } }?.takeIf { it >= 0 } ?: page
        pendingTabName = null
        // The index is clamped to the list, or to 0 when the list is empty, and false jumps
        // without animation. For example, page 5 with three tabs lands on 2.
        pager.setCurrentItem(target.coerceIn(0, maxOf(tabs.size - 1, 0)), false)
        // Syncs the strip directly instead of relying on onPageSelected.
        tabView?.update(pager.currentItem)
    }

    private fun createChild(tab: TopTab): Fragment {
        // A missing style or missing web queryParams is replaced by an object built from an empty
        // SafeJSONObject.
        val child = when (tab) {
            is TopTab.Ownership -> OwnershipListFragment.newInstance(tab.name,
                tab.style ?: OwnershipTabStyle(SafeJSONObject.Builder().build()), tab.queryParams)
            is TopTab.Article -> HotItemListFragment.newInstance(tab.name, tab.queryParams)
            is TopTab.Notification -> NotificationListFragment.newInstance(tab.name, tab.queryParams)
            is TopTab.Web -> WebContentFragment.newInstance(tab.queryParams ?: SafeJSONObject.Builder().build(), true)
        }
        // Adds the tab name to the arguments the factory created, for the attach listener to match
        // on; requireArguments throws if the factory set none.
        child.requireArguments().putString(ARG_TAB_NAME, tab.name)
        return child
    }

    /** Back is left to the activity. */
    fun onBackPressed(): Boolean = false

    fun refreshOwnerships() {
        // Only children currently held by the child fragment manager are refreshed; pages the
        // adapter has not created are skipped.
        childFragmentManager.fragments.filterIsInstance<OwnershipListFragment>().forEach { it.refresh() }
    }

    fun refreshNotifications() {
        childFragmentManager.fragments.filterIsInstance<NotificationListFragment>().forEach { it.refresh() }
    }

    /** Shows the tab named tabName, e.g. "ownerships/owned"; an unknown name changes nothing. */
    fun changeTab(tabName: String) {
        refreshTabs() // the tab may be new (a channel just subscribed)
        val index = tabs.indexOfFirst { it.name == tabName }
        val pager = viewPager
        // Without a view the name is kept even if unknown now; showTabs resolves it later and
        // falls back to the saved page if it is still missing.
        if (pager == null) {
            pendingTabName = tabName
        } else if (index >= 0) {
            // An animated switch; onPageSelected then saves the position and updates the strip.
            pager.currentItem = index
        }
    }
}
