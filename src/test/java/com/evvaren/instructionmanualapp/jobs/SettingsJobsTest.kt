/*
 * Hosts SettingsFragment alone in a plain FragmentActivity and follows what each settings row
 * starts. Started intents are read from Robolectric's shadow application and opened with
 * open<...>() to continue on the next screen. Each test has its own JobsBackend, stopped after the
 * test. signUp() and register() put a user and an owned product on the backend where a step needs
 * them. Server-side effects are checked by polling with TestServer.waitUntil, for example until
 * the recorded subscription POST carries a switched value.
 */
package com.evvaren.instructionmanualapp.jobs

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Switch
import androidx.fragment.app.FragmentActivity
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.TestServer
import com.evvaren.instructionmanualapp.TorisetsuApplication
import com.evvaren.instructionmanualapp.model.ProductDetailsContext
import com.evvaren.instructionmanualapp.productdetails.ProductDetailsActivity
import com.evvaren.instructionmanualapp.settings.AboutAppActivity
import com.evvaren.instructionmanualapp.settings.CacheSettingsActivity
import com.evvaren.instructionmanualapp.settings.NotificationSettingsActivity
import com.evvaren.instructionmanualapp.settings.ServiceGroupsActivity
import com.evvaren.instructionmanualapp.settings.SettingsFragment
import com.evvaren.instructionmanualapp.technicalsupport.TechnicalSupportActivity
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
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Notification settings, service groups and a product's support button, the cache, and the about links: from the settings tab. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val backend = JobsBackend()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.stop()

    /**
     * Each call pops one queued started-activity intent and returns null once none is left.
     */
    private fun next(): Intent? = shadowOf(app).nextStartedActivity

    /** The settings tab, with nothing started from it yet. */
    private fun settingsTab(): FragmentActivity {
        // A bare FragmentActivity is used instead of TopActivity, so TopActivity's own start work,
        // such as launching the tutorial, does not run.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow adds the fragment synchronously, so its rows exist when tap() looks for them.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, SettingsFragment.newInstance()).commitNow()
        idle()
        // Drains whatever opening the tab started, so next() afterwards returns only what a tap
        // started.
        while (next() != null) continue
        return host
    }

    /** Signs up by mail (the mailed link sets the password); the home API brings the signed-in user to the app. */
    private fun signUp() {
        backend.signUpByMail("settings@example.com")
        sync()
    }

    @Test
    fun notificationSettingsAskASignedOutUserToSignInAndASwitchIsSavedOnTheServer() {
        settingsTab().tap(app.getString(R.string.settings_item_notification_setting))
        // Signed out, the screen still opens, and the sign-in prompt appears over it.
        val signedOut = open<NotificationSettingsActivity>(next()!!)
        // the sign-in prompt, under the loading dialog the subscription fetch opened and closed: "later"
        ShadowDialog.getShownDialogs().single { it.isShowing }.findViewById<View>(R.id.cancelButton).performClick()
        // Declining the prompt finishes the screen without starting anything else.
        idle()
        assertTrue(signedOut.isFinishing)
        assertNull(next())

        signUp()
        settingsTab().tap(app.getString(R.string.settings_item_notification_setting))
        val screen = open<NotificationSettingsActivity>(next()!!)
        // The rows come from the subscription fetch, so the test waits for the category label
        // before reading it.
        TestServer.waitUntil { screen.window.decorView.find("運営からのお知らせ") != null }
        var row = screen.window.decorView.find("運営からのお知らせ")!!
        // Climbs from the label to the nearest ancestor that holds a switch, which is that
        // category's row.
        while (row.findViewById<View>(R.id.toggleSwitch) == null) row = row.parent as View
        val switch = row.findViewById<Switch>(R.id.toggleSwitch)
        assertTrue(switch.isChecked)
        switch.performClick()
        // Polls the body the backend recorded for POST api/subscriptions until push false appears
        // after the info_news key.
        TestServer.waitUntil { Regex("\"info_news\".*?\"push\":false").containsMatchIn(backend.http("POST", "api/subscriptions").second) }
        assertTrue(screen.window.decorView.find(app.getString(R.string.settings_item_cannnot_change)) != null) // the fixed category
    }

    @Test
    fun serviceGroupsAndAProductsSupportButtonOpenTheSupportScreen() {
        val label = app.getString(R.string.settings_item_service_groups)
        // The row is in the view tree but not shown; isShown also requires every ancestor to be
        // visible.
        assertFalse(settingsTab().window.decorView.find(label)!!.isShown) // signed out: not offered
        signUp()
        // register returns the ownership id that the support intent is expected to carry below.
        val ownership = register(1001)

        val tab = settingsTab()
        assertTrue(tab.window.decorView.find(label)!!.isShown)
        tab.tap(label)
        val groups = open<ServiceGroupsActivity>(next()!!)
        // The groups list is filled from the server, so the test waits for the button text before
        // tapping.
        TestServer.waitUntil { groups.window.decorView.find("サポートを受ける") != null }
        groups.tap("サポートを受ける")
        // Peeking leaves the intent queued, so next() below still reads it.
        TestServer.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(TechnicalSupportActivity::class.java.name, next()!!.component!!.className)

        // The details screen is opened with the ownership id so that its support button can pass
        // that id on.
        val details = open<ProductDetailsActivity>(ProductDetailsActivity.newIntent(app, 1001, 0, ownership, ProductDetailsContext.ShowProduct))
        TestServer.waitUntil { details.findViewById<View>(R.id.supportStartButton) != null }
        // Drains intents the details screen started while loading, so the next one read is the
        // support screen.
        while (next() != null) continue
        details.findViewById<View>(R.id.supportStartButton).performClick()
        TestServer.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val support = next()!!
        assertEquals(TechnicalSupportActivity::class.java.name, support.component!!.className)
        assertEquals(ownership, support.getLongExtra("ownership_id", 0)) // the support request names the owned product
    }

    @Test
    fun clearingAllCachesEmptiesBothAndAnEmptyCacheAsksNothing() {
        val pdfs = File(ApplicationData.sharedInstance().productContentsCachePath())
        val images = File(ApplicationData.sharedInstance().imagesCachePath())
        settingsTab().tap(app.getString(R.string.settings_item_cache_setting))
        val cache = open<CacheSettingsActivity>(next()!!)
        cache.tap(app.getString(R.string.item_delete_all_cache))
        // With nothing cached, delete-all asks for no confirmation.
        assertNull(topDialog())

        // Writes one 2048-byte file into each cache directory, creating the directories if needed,
        // so both caches are non-empty.
        for (dir in listOf(pdfs, images)) File(dir.apply { mkdirs() }, "cached.bin").writeBytes(ByteArray(2048))
        cache.tap(app.getString(R.string.item_delete_all_cache))
        pressDialog() // delete
        // walk() also yields the directories themselves, so only files are counted; 0 means both
        // caches were emptied.
        assertEquals(0, (pdfs.walk() + images.walk()).count { it.isFile })
    }

    @Test
    fun aboutAppOpensTheTermsAndFacebookFallsBackToItsWebPageWithoutTheApp() {
        val tab = settingsTab()
        // opening the tab is reported to analytics by its category and action
        assertEquals(mapOf("&t" to "event", "&ec" to "Settings", "&ea" to "open"), TorisetsuApplication.getInstance().getDefaultTracker().lastHit)
        tab.tap(app.getString(R.string.settings_item_about_app))
        val about = open<AboutAppActivity>(next()!!)
        about.tap(app.getString(R.string.settings_item_terms_of_service))
        // The terms row starts a screen that carries the terms address as a Uri extra named url.
        assertEquals(ApplicationData.sharedInstance().supportTermsOfUseURL(), next()!!.getParcelableExtra<Uri>("url").toString())

        // no Facebook app: the page opens in the browser
        shadowOf(app).checkActivities(true)
        // checkActivities(true) makes startActivity fail for any intent that nothing resolves, so
        // only the browser intent registered below can start.
        val browser = Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationData.sharedInstance().facebookPageURL()))
        shadowOf(app.packageManager).addResolveInfoForIntent(browser, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        tab.tap(app.getString(R.string.settings_item_facebook_page))
        // The intent that did start carries the page address itself.
        assertEquals(browser.data, next()!!.data)
    }
}
