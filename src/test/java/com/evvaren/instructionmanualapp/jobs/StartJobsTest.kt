/*
 * Launches TopActivity through the launcher intent against a BackendServer bound to the configured
 * server root's port. One test covers the first run: tutorial, terms agreement and auth selection,
 * then the top tabs filled from the server. The other covers a start with the server stopped. The
 * server starts when the test instance is built and is stopped after each test; the second test
 * also stops it before launching. Each test first sets the terms version in SettingData, since an
 * unset version sends the start to the tutorial.
 */
package com.evvaren.instructionmanualapp.jobs

import android.view.View
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.TestServer
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.settings.AuthSelectActivity
import com.evvaren.instructionmanualapp.stub.BackendServer
import com.evvaren.instructionmanualapp.tutorial.TermsOfUseFragment
import com.evvaren.instructionmanualapp.tutorial.TutorialActivity
import com.evvaren.instructionmanualapp.tutorial.TutorialPageViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import androidx.recyclerview.widget.RecyclerView
import com.evvaren.instructionmanualapp.MultiTabFragment
import com.evvaren.instructionmanualapp.dataset.TopTabDataSet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** The start and the first run, from the launcher against the backend stand-in (nobody logged in yet). */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    // other test runs on this machine may hold the port for a while
    private val server = (1..120).firstNotNullOfOrNull {
        // Retries once a second up to 120 times, about two minutes, while the port is still bound;
        // firstNotNullOfOrNull stops at the first successful start, and if every try fails,
        // error() throws.
        try { BackendServer.start(URL(ApplicationData.serverRootURL()).port, null) } catch (e: java.net.BindException) { Thread.sleep(1000); null }
    } ?: error("port busy")
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    /**
     * The package's launch intent makes the start follow the launcher path.
     */
    private fun launch() = Robolectric.buildActivity(TopActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    @Test
    fun firstRunShowsTheTutorialAndAgreeingLogsInThenTheTopTabsFillFromTheServer() {
        SettingData.sharedInstance().apply { termsOfUseVersion = null; accessKey = "" } // a fresh install, whichever test ran before
        val top = launch()
        // With the terms unagreed, the start goes straight to the tutorial.
        val tutorialIntent = shadowOf(app).nextStartedActivity
        assertEquals(TutorialActivity::class.java.name, tutorialIntent.component!!.className)
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java, tutorialIntent).setup().get()
        val pager = tutorial.findViewById<TutorialPageViewPager>(R.id.pager)
        // Jumping to the last page reaches the terms page without swiping through the others.
        pager.currentItem = pager.adapter!!.count - 1
        // the terms page is rebuilt once GET terms answers
        lateinit var terms: View
        // Accepts only a resumed terms fragment that has a version argument, so a page built
        // before the reply is skipped; terms is assigned inside the wait, so it is set once the
        // wait ends.
        TestServer.waitUntil {
            tutorial.supportFragmentManager.fragments.filterIsInstance<TermsOfUseFragment>()
                .firstOrNull { it.isResumed && it.arguments!!.getString("version") != null }?.also { terms = it.requireView() } != null
        }
        val done = terms.findViewById<View>(R.id.doneButton)
        assertFalse("agree is off until the box is ticked", done.isEnabled)
        // Ticking the box enables agree, so the click below takes effect.
        terms.findViewById<View>(R.id.acceptCheckImageView).performClick()
        done.performClick()
        // Agreeing finishes the tutorial, and the auth selection screen is started next.
        TestServer.waitUntil { tutorial.isFinishing }
        assertEquals(AuthSelectActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(SettingData.sharedInstance().tutorialShown())

        // Back on the top screen, the home API fills its four tabs
        top.pause().resume()
        val activity = top.get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        // Three tab locations are checked here, and settings separately at the end.
        for ((id, location) in listOf(R.id.navigation_ownerships to TopTabDataSet.TabLocation.OWNERSHIPS,
                R.id.navigation_channels to TopTabDataSet.TabLocation.CHANNELS, R.id.navigation_notifications to TopTabDataSet.TabLocation.NOTIFICATIONS)) {
            nav.selectedItemId = id
            // Waits until the location's tab group exists and its first label is in the view tree;
            // after that, every label in the group must be shown.
            TestServer.waitUntil { TopTabDataSet.getTabGroup(location)?.let { activity.window.decorView.find(it.first().label) } != null }
            val labels = TopTabDataSet.getTabGroup(location)!!.map { it.label }
            for (label in labels) assertTrue("$label on the $location tab", activity.window.decorView.find(label)?.isShown == true)
        }
        // the first channel and notification tabs list what the server sent
        val rows = { tag: String, list: Int ->
            (activity.supportFragmentManager.findFragmentByTag(tag) as MultiTabFragment).childFragmentManager.fragments
                .sumOf { it.view?.findViewById<RecyclerView>(list)?.adapter?.itemCount ?: 0 }
        }
        // Each count sums item counts over every child fragment's list, so one child with rows is
        // enough; a child without a view or without that list counts 0.
        TestServer.waitUntil { rows("notifications", R.id.recyclerView) > 0 && rows("channels", R.id.listView) > 0 }
        nav.selectedItemId = R.id.navigation_settings
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("settings")!!.isResumed)
    }

    @Test
    fun startingWithTheServerDownShowsTheTopScreenWithoutAnError() {
        // With the terms agreed, the start has no tutorial to open.
        SettingData.sharedInstance().termsOfUseVersion = SettingData.sharedInstance().defaultTermsOfUseVersion
        // Stopped before launch, so every request the start makes fails.
        server.stop()
        val top = launch().get()
        // The wait is fixed because an absent screen or dialog cannot be polled for; it lets the
        // failed requests report back.
        Thread.sleep(500)
        idle()
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(topDialog())
        // No screen was started, no error dialog is up, and at least one fragment is resumed.
        assertTrue(top.supportFragmentManager.fragments.any { it.isResumed })
    }
}
