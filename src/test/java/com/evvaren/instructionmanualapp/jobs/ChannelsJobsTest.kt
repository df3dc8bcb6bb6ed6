package com.evvaren.instructionmanualapp.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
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

    private fun channelsTab(): MultiTabFragment {
        homeApi()
        TopTabDataSet.updateTabState(TabLocation.CHANNELS, TopTabState(0)) // the feed, whatever an earlier test showed
        val activity = Robolectric.buildActivity(TopActivity::class.java, TopActivity.newIntentToOpenTabLocation(app, TabLocation.CHANNELS)).setup().get()
        TestServer.waitUntil { (activity.supportFragmentManager.findFragmentByTag("channels") as? MultiTabFragment)?.childFragmentManager?.fragments?.any { it is HotItemListFragment } == true }
        return activity.supportFragmentManager.findFragmentByTag("channels") as MultiTabFragment
    }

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
    fun aChannelIsSubscribedFromTabEditingAndUnsubscribedThere() {
        val tabs = channelsTab()
        tabs.requireView().findViewById<View>(R.id.editButton).performClick()
        val edit = Robolectric.buildActivity(TopTabEditActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        edit.findViewById<View>(R.id.add_tab_view).performClick()
        val selectIntent = shadowOf(edit).nextStartedActivityForResult
        val select = Robolectric.buildActivity(SubscribableChannelSelectActivity::class.java, selectIntent.intent).setup().get()
        TestServer.waitUntil { select.window.decorView.find("キッチン家電チャンネル") != null }
        select.tap("キッチン家電チャンネル")
        val descIntent = shadowOf(select).nextStartedActivityForResult
        val desc = Robolectric.buildActivity(ChannelDescriptionActivity::class.java, descIntent.intent).setup().get()
        desc.findViewById<View>(R.id.confirmButton).performClick()
        TestServer.waitUntil { desc.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(desc).resultCode)
        shadowOf(select).receiveResult(descIntent.intent, Activity.RESULT_OK, Intent())
        shadowOf(edit).receiveResult(selectIntent.intent, Activity.RESULT_OK, Intent())
        assertTrue(select.isFinishing)

        // Subscribing again is refused by the server: the description says why and stays open.
        val again = Robolectric.buildActivity(ChannelDescriptionActivity::class.java, descIntent.intent).setup().get()
        again.findViewById<View>(R.id.confirmButton).performClick()
        TestServer.waitUntil { topDialog() != null }
        assertFalse(again.isFinishing)
        pressDialog()

        // The next home API call brings the channel's tab; tab editing unsubscribes it.
        TestServer.waitUntil { true }
        homeApi()
        val kitchen = TopTabDataSet.getTabGroup(TabLocation.CHANNELS)!!.single { it.name == "channels/kitchen" }
        val edit2 = Robolectric.buildActivity(TopTabEditActivity::class.java, TopTabEditActivity.newIntent(app, TabLocation.CHANNELS)).setup().get()
        val list = edit2.findViewById<RecyclerView>(R.id.recyclerView).apply { measure(0, 0); layout(0, 0, 1000, 4000) }
        val row = (0 until list.childCount).map { list.getChildAt(it) }.single { it.find(kitchen.label) != null }
        row.findViewById<View>(R.id.removeButton).performClick()
        pressDialog()
        TestServer.waitUntil { (edit2.findViewById<RecyclerView>(R.id.recyclerView).adapter as TopTabEditActivity.Adapter).result.none { it.name == "channels/kitchen" } }
        edit2.onBackPressed()
        assertTrue(TopTabDataSet.getTabGroup(TabLocation.CHANNELS)!!.none { it.name == "channels/kitchen" })
    }
}
