/*
 * Drives TopActivity under Robolectric against a JobsBackend to check server alerts, the popup
 * opened from a deep link, the coach-mark sequence and the version alerts shown after login. Each
 * test builds TopActivity through top(). Network replies arrive asynchronously, so each test polls
 * with TestServer.waitUntil and runs queued main-looper work with idle() before asserting. The
 * @Before step marks the terms as agreed and every coach mark as seen, so only the behaviour under
 * test raises a dialog. A test that needs a different state writes SettingData itself.
 */
package com.evvaren.instructionmanualapp.jobs

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.TestServer
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.common.InAppMessagingFragment
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.tutorial.CoachmarkTutorialFragment
import com.evvaren.instructionmanualapp.tutorial.CoachmarkTutorialFragment.Coachmark
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

/** Server alerts, the in-app popup, coach marks and the app-version gate, from TopActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PopupJobsTest {
    private val backend = JobsBackend()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun agreed() {
        // Setting the accepted terms version marks the terms as agreed, so the start does not go
        // to the tutorial that StartJobsTest shows opening when this is null.
        SettingData.sharedInstance().termsOfUseVersion = SettingData.sharedInstance().defaultTermsOfUseVersion
        // The status is a bit mask, so summing every Coachmark's mask sets all their bits; for
        // example, masks 1, 2 and 4 sum to 7.
        SettingData.sharedInstance().updateCoachmarkTutorialStatus(Coachmark.values().sumOf { it.mask }) // all seen
    }

    @After
    fun stop() = backend.stop()

    /**
     * setup() runs create, start and resume, so the activity is already resumed when it is
     * returned; a null intent gives a plain start.
     */
    private fun top(intent: Intent? = null) = Robolectric.buildActivity(TopActivity::class.java, intent).setup()
    /**
     * Also false when no dialog is up, because each null-safe step then yields null.
     */
    private fun dialogShows(text: String) = topDialog()?.window?.decorView?.find(text) != null

    @Test
    fun aServerAlertShowsOnTheTopScreenAndOnceOkIsPressedItDoesNotComeBack() {
        var done = false
        // Subscribing to a channel on the server gives it an alert to deliver; the reply arrives
        // asynchronously, so the flag is polled rather than read once.
        NetworkManager.postRequestWithURL(ApplicationData.sharedInstance().apiChannelSubscribeUrl("kitchen"), null) { done = it.ok() }
        TestServer.waitUntil { done }
        val top = top()
        // the first fetch's progress dialog is still closing when its update ends; the next resume's update shows the alert
        idle()
        TestServer.waitUntil { topDialog() == null }
        // Pausing and resuming reruns the resume path, which starts the update that shows the
        // alert.
        top.pause().resume()
        TestServer.waitUntil { dialogText() == "キッチン家電チャンネルをタブに追加しました" }
        // The default button acknowledges the alert; the resume below checks that the alert is not
        // delivered again.
        pressDialog()
        TestServer.waitUntil { topDialog() == null }
        top.pause().resume()
        // The wait is fixed because an absent dialog cannot be polled for; it gives a late reply
        // time to arrive before the check.
        Thread.sleep(500)
        idle()
        assertNull("the notified alert is not shown again", topDialog())
    }

    @Test
    fun aPopupLinkShowsThePageInAPopupThatClosesAndAnUnclosableOneHasNoCloseButton() {
        val page = ApplicationData.serverRootURL() + "web/mails"
        // The page is percent-encoded into the url parameter so its own ':' and '/' survive as %3A
        // and %2F when the link is parsed.
        val link = "biz.torisetsu.app://popup?url=" + URLEncoder.encode(page, "UTF-8")
        val top = top(Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()
        idle()
        val popup = InAppMessagingFragment.popupFragment(top.supportFragmentManager)!!
        // The popup's WebView must have loaded exactly the decoded page address.
        assertEquals(page, shadowOf(popup.dialog!!.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        popup.dialog!!.findViewById<View>(R.id.close_button).performClick()
        idle()
        assertNull(InAppMessagingFragment.popupFragment(top.supportFragmentManager))

        // The same link with unclosable=1 must give a popup without a close button, and one that
        // isCancelable reports cannot be cancelled.
        val locked = top(Intent(Intent.ACTION_VIEW, Uri.parse("$link&unclosable=1"))).get()
        idle()
        val lockedPopup = InAppMessagingFragment.popupFragment(locked.supportFragmentManager)!!
        assertEquals(View.GONE, lockedPopup.dialog!!.findViewById<View>(R.id.close_button).visibility)
        assertFalse(lockedPopup.isCancelable)
    }

    @Test
    fun theFirstCoachMarkCoversTheTopScreenUntilClosedAndTheNextResumeShowsTheNextOne() {
        // A status of 0 marks no coach mark as seen, so the first one appears.
        SettingData.sharedInstance().updateCoachmarkTutorialStatus(0)
        SettingData.sharedInstance().setLatestBottomTab(SettingData.BottomTabType.OWNERSHIPS) // the first test's alert leads to its added channel tab
        val top = top()
        // The fragment is looked up on each call rather than held, because the container's
        // fragment is replaced or removed as the sequence advances and across recreate().
        val shown = { top.get().supportFragmentManager.findFragmentById(R.id.top_activity_coachmark_container) as CoachmarkTutorialFragment? }
        TestServer.waitUntil { shown() != null }
        shown()!!.requireView().findViewById<View>(R.id.coachmark_tutorial_close_button).performClick()
        idle()
        assertNull(shown())
        // Closing the first coach mark saves only its bit, REGISTRATION.
        assertEquals(Coachmark.REGISTRATION.mask, SettingData.sharedInstance().coachmarkTutorialStatus())
        assertEquals(View.VISIBLE, top.get().findViewById<View>(R.id.coachmark_popup_view).visibility)
        top.pause().resume()
        TestServer.waitUntil { shown() != null }
        // The next coach mark carries the status it saves on closing, here both bits so far ORed
        // together.
        assertEquals(Coachmark.REGISTRATION.mask or Coachmark.OWNERSHIPS_TABS.mask,
            shown()!!.arguments!!.getInt("nextStatus"))
        // a rotation keeps the coachmark, and its close button still closes it
        top.recreate()
        shown()!!.requireView().findViewById<View>(R.id.coachmark_tutorial_close_button).performClick()
        idle()
        assertNull(shown())
    }

    /** Logs in as app version `name` (the version name the app sends; Robolectric reports none unless given). */
    private fun logInAsVersion(name: String) {
        // This writes into the package info that Robolectric returns to the app, so later
        // package-info reads see this name.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = name
        var done = false
        // The callback sets the flag whatever the outcome, so the wait also ends when the login
        // fails.
        NetworkManager.logInWithCompletionHandler("") { done = true }
        TestServer.waitUntil { done }
    }

    @Test
    fun anOldAppVersionIsToldToUpdateAndNoJustClosesTheAlertButAWithdrawnOneIsOnlySentToTheSite() {
        logInAsVersion("0.9")
        top()
        val message = app.getString(R.string.top_old_version_alert_message)
        TestServer.waitUntil { dialogShows(message) }
        // Cancel only closes the alert and starts no activity.
        pressDialog(R.id.cancelButton)
        assertNull(shadowOf(app).nextStartedActivity)
        // A second start shows the same alert again after it was declined.
        top()
        TestServer.waitUntil { dialogShows(message) }
        pressDialog()
        // The confirm button opens the store listing for the app's own package name.
        assertEquals("market://details?id=${app.packageName}", shadowOf(app).nextStartedActivity.dataString)

        logInAsVersion("0.8.1") // withdrawn in the stand-in's catalogue
        top()
        TestServer.waitUntil { dialogShows(app.getString(R.string.top_disabled_version_alert_message)) }
        // The withdrawn-version alert hides its cancel button, so it cannot be declined from its
        // buttons.
        assertEquals(View.GONE, topDialog()!!.findViewById<View>(R.id.cancelButton).visibility)
        pressDialog()
        assertEquals(ApplicationData.officialSiteURL(), shadowOf(app).nextStartedActivity.dataString)
    }
}
