package com.evvaren.instructionmanualapp.jobs

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import android.webkit.WebView
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.productcontent.WebContentFragment
import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.MultiTabFragment
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.TestServer
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.articles.HotItemListFragment
import com.evvaren.instructionmanualapp.channels.ChannelDescriptionActivity
import com.evvaren.instructionmanualapp.channels.SubscribableChannelSelectActivity
import com.evvaren.instructionmanualapp.dataset.CurationDataSet
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.dataset.TopTabDataSet
import com.evvaren.instructionmanualapp.model.TopTabState
import com.evvaren.instructionmanualapp.dataset.TopTabDataSet.TabLocation
import com.evvaren.instructionmanualapp.top.TopFilterMenuFragment
import com.evvaren.instructionmanualapp.top.TopTabEditActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChannelsJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = JobsBackend()

    @After
    fun stop() = backend.stop()

    /** The home API call that the app makes on start and after changes: it brings the tabs. */
    private fun homeApi() {
        var done = false
        APICommunicator.invokeHomeApi({ done = true }, { done = true })
        TestServer.waitUntil { done }
    }

    private fun channelsTab(top: ActivityController<TopActivity> = Robolectric.buildActivity(TopActivity::class.java, TopActivity.newIntentToOpenTabLocation(app, TabLocation.CHANNELS))): MultiTabFragment {
        homeApi()
        TopTabDataSet.updateTabState(TabLocation.CHANNELS, TopTabState(0)) // the feed, whatever an earlier test showed
        val activity = top.setup().get()
        TestServer.waitUntil { (activity.supportFragmentManager.findFragmentByTag("channels") as? MultiTabFragment)?.childFragmentManager?.fragments?.any { it is HotItemListFragment } == true }
        return activity.supportFragmentManager.findFragmentByTag("channels") as MultiTabFragment
    }

    /** The tab whose page is shown. */
    private fun MultiTabFragment.shownTab() = childFragmentManager.fragments.singleOrNull { it.isResumed }?.arguments?.getString("multi_tab_name")

    private fun rows(feed: HotItemListFragment) = feed.requireView().findViewById<RecyclerView>(R.id.listView).apply {
        measure(0, 0)
        layout(0, 0, 1000, 6000)
    }

    @Test
    fun theArticlesFeedLikesAnArticleAndFiltersByCategory_aWebTabLoadsItsPage() {
        val tabs = channelsTab()
        val feed = tabs.childFragmentManager.fragments.filterIsInstance<HotItemListFragment>().first()
        val all = SafeJSONObject.Builder().build()
        TestServer.waitUntil { CurationDataSet.curationDataSet().getArticleGroup(all, null)?.articles?.isNotEmpty() == true }
        val article = CurationDataSet.curationDataSet().getArticleGroup(all, null)!!.articles.first()
        rows(feed).getChildAt(0).findViewById<View>(R.id.likeButton).performClick()
        // The next home API call brings the liked product's ownership.
        TestServer.waitUntil {
            homeApi()
            OwnershipDataSet.dataSet().liked(article.productID)
        }

        // Liking it again asks first; cancelling keeps the like.
        rows(feed).adapter!!.notifyDataSetChanged()
        rows(feed).getChildAt(0).findViewById<View>(R.id.likeButton).performClick()
        TestServer.waitUntil { topDialog() != null }
        pressDialog(R.id.cancelButton)
        assertTrue(OwnershipDataSet.dataSet().liked(article.productID))
        // Liking it again and confirming Delete unlikes it on the server and, with the home call's answer, in the app.
        rows(feed).getChildAt(0).findViewById<View>(R.id.likeButton).performClick()
        TestServer.waitUntil { topDialog() != null }
        pressDialog()
        TestServer.waitUntil { !OwnershipDataSet.dataSet().liked(article.productID) }
        assertTrue(serverOwnerships().none { it.getLong("product_id") == article.productID })

        // The filter bar: choose one category; the feed then holds only its articles.
        feed.requireView().findViewById<View>(R.id.topFilterBar).performClick()
        fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }
        TestServer.waitUntil { fragments(feed.requireActivity().supportFragmentManager).any { it is TopFilterMenuFragment } }
        val menu = fragments(feed.requireActivity().supportFragmentManager).filterIsInstance<TopFilterMenuFragment>().single()
        val category = CurationDataSet.curationDataSet().getArticleGroup(all, null)!!.categoryGroups.first()
        menu.requireView().find(category.displayName.replace("\n", ""))!!.performClick()
        TestServer.waitUntil { CurationDataSet.curationDataSet().getArticleGroup(all, category) != null }
        val filtered = CurationDataSet.curationDataSet().getArticleGroup(all, category)!!.articles
        assertTrue(filtered.isNotEmpty() && filtered.size < CurationDataSet.curationDataSet().getArticleGroup(all, null)!!.articles.size)

        // The web tab ("web/guide") loads the official page that its path names.
        val pager = tabs.requireView().findViewById<ViewPager2>(R.id.viewPager)
        pager.setCurrentItem(TopTabDataSet.getTabGroup(TabLocation.CHANNELS)!!.indexOfFirst { it.name == "web/guide" }, false)
        TestServer.waitUntil { tabs.childFragmentManager.fragments.any { it is WebContentFragment && it.isResumed } }
        val web = tabs.childFragmentManager.fragments.filterIsInstance<WebContentFragment>().single().requireView().findViewById<WebView>(R.id.webContentView)
        assertEquals(ApplicationData.sharedInstance().officialWebContentURL("/guide"), shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun aChannelIsSubscribedFromTabEditing_reorderedAndUnsubscribedThere() {
        val top = Robolectric.buildActivity(TopActivity::class.java, TopActivity.newIntentToOpenTabLocation(app, TabLocation.CHANNELS))
        val tabs = channelsTab(top)
        tabs.requireView().findViewById<View>(R.id.editButton).performClick()
        val edit = open<TopTabEditActivity>(shadowOf(app).nextStartedActivity)
        edit.findViewById<View>(R.id.add_tab_view).performClick()
        val selectIntent = shadowOf(edit).nextStartedActivityForResult
        val select = open<SubscribableChannelSelectActivity>(selectIntent.intent)
        TestServer.waitUntil { select.window.decorView.find("キッチン家電チャンネル") != null }
        select.tap("キッチン家電チャンネル")
        val descIntent = shadowOf(select).nextStartedActivityForResult
        val desc = open<ChannelDescriptionActivity>(descIntent.intent)
        desc.findViewById<View>(R.id.confirmButton).performClick()
        TestServer.waitUntil { desc.isFinishing }
        // Each screen hands its result to the one that started it: all three close.
        shadowOf(select).receiveResult(descIntent.intent, shadowOf(desc).resultCode, shadowOf(desc).resultIntent)
        assertTrue(select.isFinishing)
        shadowOf(edit).receiveResult(selectIntent.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        assertTrue(edit.isFinishing)
        // Back on the top screen, the server's message on the added tab leads to it.
        top.pause().resume()
        TestServer.waitUntil { topDialog()?.window?.decorView?.find("キッチン家電チャンネルをタブに追加しました") != null }
        pressDialog()
        TestServer.waitUntil { tabs.shownTab() == "channels/kitchen" }

        // Subscribing again is refused by the server: the description says why and stays open.
        val again = open<ChannelDescriptionActivity>(descIntent.intent)
        again.findViewById<View>(R.id.confirmButton).performClick()
        awaitOkDialog() // the refusal, not the progress dialog
        assertFalse(again.isFinishing)
        pressDialog()

        // The next home API call brings the channel's tab. Tab editing drags it up past ピックアップ and on
        // to the header, which stays first; ピックアップ has no remove button.
        homeApi()
        val (pickup, kitchen) = TopTabDataSet.getTabGroup(TabLocation.CHANNELS)!!.let { t -> t.single { it.name == "articles" } to t.single { it.name == "channels/kitchen" } }
        fun editTabs() = Robolectric.buildActivity(TopTabEditActivity::class.java, TopTabEditActivity.newIntent(app, TabLocation.CHANNELS)).setup().get()
        fun TopTabEditActivity.row(label: String) = findViewById<RecyclerView>(R.id.recyclerView).run {
            measure(0, 0)
            layout(0, 0, 1000, 4000)
            (0 until childCount).map { getChildAt(it) }.single { it.find(label) != null }
        }
        val edit2 = editTabs()
        assertEquals(View.GONE, edit2.row(pickup.label).findViewById<View>(R.id.removeButton).visibility)
        val handle = edit2.row(kitchen.label).findViewById<View>(R.id.handleBar)
        val x = handle.left + handle.width / 2f
        var y = edit2.row(kitchen.label).top + handle.top + handle.height / 2f
        fun touch(action: Int) = edit2.findViewById<RecyclerView>(R.id.recyclerView).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN)
        while (y > 0) { y -= 5; touch(MotionEvent.ACTION_MOVE); edit2.row(kitchen.label) } // not idled: at the edge the drag scrolls on every frame
        touch(MotionEvent.ACTION_UP)
        edit2.findViewById<View>(R.id.backButton).performClick()
        // The top screen shows the new order, which goes out in the home API's tab batch and comes back.
        top.pause().resume()
        TestServer.waitUntil { tabs.requireView().findViewById<ViewGroup>(R.id.container).getChildAt(0).find(kitchen.label) != null }
        homeApi()
        assertEquals(listOf("channels/kitchen", "articles"), TopTabDataSet.getTabGroup(TabLocation.CHANNELS)!!.map { it.name }.take(2))

        // Tab editing unsubscribes it.
        val edit3 = editTabs()
        edit3.row(kitchen.label).findViewById<View>(R.id.removeButton).performClick()
        pressDialog()
        TestServer.waitUntil { (edit3.findViewById<RecyclerView>(R.id.recyclerView).adapter as TopTabEditActivity.Adapter).result.none { it.name == "channels/kitchen" } }
        edit3.onBackPressed()
        assertTrue(TopTabDataSet.getTabGroup(TabLocation.CHANNELS)!!.none { it.name == "channels/kitchen" })
    }
}
