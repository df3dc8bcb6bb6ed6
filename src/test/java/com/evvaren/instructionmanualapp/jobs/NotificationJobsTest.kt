/*
 * Checks that a push posts a notification whose tap opens TopActivity, which then opens the
 * notification's link and leads the backend to record the notification as read. push hands a
 * RemoteMessage straight to MyFcmListenerService. openPushed then builds TopActivity from the
 * posted notification's saved intent and polls the backend's notification details until their
 * status is opened. Each test publishes its notification on the backend first, because the push
 * carries only the id.
 */
package com.evvaren.instructionmanualapp.jobs

import android.app.NotificationManager
import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.TestServer
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.dataset.NotificationDataSet
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.util.MyFcmListenerService
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Notifications: a push opens its notification from the top screen, which marks it read on the server. */
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    private val backend = JobsBackend()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.stop()

    /**
     * The service is built and created through Robolectric, so onMessageReceived runs on a created
     * service.
     */
    private fun push(data: Map<String, String>) = Robolectric.buildService(MyFcmListenerService::class.java).create().get()
        .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build())

    /** Taps the pushed notification `id` and waits until the home API has told the server that it was read. */
    private fun openPushed(id: Long) {
        SettingData.sharedInstance().termsOfUseVersion = SettingData.sharedInstance().defaultTermsOfUseVersion
        push(mapOf("notification_id" to "$id", "message" to """{"header":"Torisetsu","body":"Clean the filter"}"""))
        // last picks the notification just posted, even if earlier ones are still listed.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        // The content intent's saved intent is what a tap would start, so building TopActivity
        // from it replays the tap.
        Robolectric.buildActivity(TopActivity::class.java, shadowOf(posted.contentIntent).savedIntent).setup()
        // status has three states: null means no request is running, empty means a request is
        // pending, and opened means done. A status other than opened sets it back to null, and so
        // does the second lambda, so the next poll sends a fresh request.
        var status: String? = null
        TestServer.waitUntil {
            if (status == null) {
                status = ""
                // The details request is sent only from inside the first lambda given to
                // invokeHomeApi.
                APICommunicator.invokeHomeApi({
                    NetworkManager.getRequestWithURL(ApplicationData.sharedInstance().apiNotificationDetailsURL(id), null) {
                        status = it.resultAsJson!!.getStringOrBlank("status").takeIf { it == "opened" }
                    }
                }, { status = null })
            }
            status == "opened"
        }
    }

    @Test
    fun aPushOpensItsNotificationAndMarksItRead() {
        // officialSiteURL plus a path gives the link that the started activity must carry.
        val link = ApplicationData.officialSiteURL() + "news/filter"
        val id = backend.server.publishNotification("info", "Clean the filter", link, false)
        openPushed(id)
        // The started activity carries the link as a Uri extra named url.
        assertEquals(link, shadowOf(app).nextStartedActivity.getParcelableExtra<android.net.Uri>("url").toString())
    }

    @Test
    fun aNotificationWithABlankLinkOpensNothingButIsStillRead() {
        // An empty link must start nothing, yet openPushed returns only after the server reports
        // the notification as opened.
        val id = backend.server.publishNotification("info", "No link", "", false)
        openPushed(id)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
