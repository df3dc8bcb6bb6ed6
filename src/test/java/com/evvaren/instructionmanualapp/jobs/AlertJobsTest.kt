package com.evvaren.instructionmanualapp.jobs

import android.app.Activity
import android.view.View
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.TestServer
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.settings.GenericTermsOfUseActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** M3 updated terms from a server alert, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AlertJobsTest {
    private val backend = JobsBackend()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.stop()

    /** The terms the server still wants this account to agree to (what a sign-in would ask for first). */
    private fun requiredTerms(): Int {
        var required = -1
        NetworkManager.postRequestWithURL(ApplicationData.sharedInstance().apiOpenIdConsumerStartUrl(),
            NetworkManager.Payload().apply { put("auth_action", "signin"); put("auth_type", "docomo") }) {
            required = it.resultAsJson!!.getJSONArray("required_terms_of_uses")!!.length()
        }
        TestServer.waitUntil { required >= 0 }
        return required
    }

    @Test
    fun updatedTermsFromTheServerAlertAreShownAndTheAgreementIsPosted() {
        SettingData.sharedInstance().termsOfUseVersion = SettingData.sharedInstance().defaultTermsOfUseVersion
        backend.server.publishTerms("app", "20990101", "<p>Revised terms</p>")
        assertEquals(1, requiredTerms())
        val top = Robolectric.buildActivity(TopActivity::class.java).setup()
        // the first fetch's progress dialog is still closing when its update ends; the next tab's update shows the alert
        top.get().findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
        val show = app.getString(R.string.generic_terms_of_use_show)
        TestServer.waitUntil { topDialog()?.window?.decorView?.find(show) != null }
        topDialog()!!.window!!.decorView.find(show)!!.performClick()
        idle()
        top.newIntent(shadowOf(app).nextStartedActivity)
        val termsIntent = shadowOf(top.get()).nextStartedActivityForResult.intent
        val terms = Robolectric.buildActivity(GenericTermsOfUseActivity::class.java, termsIntent).setup().get()
        TestServer.waitUntil { shadowOf(terms.findViewById<android.webkit.WebView>(R.id.bodyHtmlView)).lastLoadData != null } // the terms have loaded
        terms.findViewById<View>(R.id.doneButton).performClick()
        assertFalse("done does nothing until the terms are accepted", terms.isFinishing)
        terms.findViewById<View>(R.id.acceptFrame).performClick()
        terms.findViewById<View>(R.id.doneButton).performClick()
        shadowOf(top.get()).receiveResult(termsIntent, Activity.RESULT_OK, shadowOf(terms).resultIntent)
        TestServer.waitUntil { requiredTerms() == 0 }
    }
}
