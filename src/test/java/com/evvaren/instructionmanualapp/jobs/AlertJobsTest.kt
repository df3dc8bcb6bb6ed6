package com.evvaren.instructionmanualapp.jobs

import android.app.Activity
import android.view.View
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.TestServer
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.dataset.AlertDataSet
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.settings.GenericTermsOfUseActivity
import com.evvaren.instructionmanualapp.tutorial.TermsOfUseActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Updated terms from server alerts (the app's, for a device and for an account, au ID's and myTOKYOGAS's), against the backend stand-in. */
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
    fun updatedAppTermsAlertAgreesAsTheDeviceWithoutAnAccountAndAsTheAccountOnceSignedUp() {
        SettingData.sharedInstance().termsOfUseVersion = SettingData.sharedInstance().defaultTermsOfUseVersion
        backend.server.publishTerms("app", "20990101", "<p>Revised terms</p>")
        val top = Robolectric.buildActivity(TopActivity::class.java).setup()
        // no account: the device's own terms screen agrees to them and keeps their version
        tapAlert(top, R.string.button_see_details)
        val device = open<TermsOfUseActivity>(shadowOf(app).nextStartedActivity)
        TestServer.waitUntil { device.findViewById<View>(R.id.acceptCheckImageView) != null } // the terms have loaded
        device.findViewById<View>(R.id.acceptCheckImageView).performClick()
        device.findViewById<View>(R.id.doneButton).performClick()
        TestServer.waitUntil { device.isFinishing }
        assertEquals("20990101", SettingData.sharedInstance().termsOfUseVersion)
        assertEquals(0, requiredTerms())

        // signed up (by mail, on the stand-in): the account's required terms
        backend.signUpByMail("terms@example.com")
        backend.server.publishTerms("app", "20990102", "<p>Revised again</p>")
        assertEquals(1, requiredTerms())
        tapAlert(top, R.string.generic_terms_of_use_show)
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

    private fun version(path: String) = JSONObject(backend.http("GET", "api/$path").second).getString("version")

    /** Links `service` as its login page and the app's link call do, with the versions of its terms agreed then. */
    private fun link(service: String, agreed: Map<String, String>) {
        val key = backend.http("POST", "web/$service/link", mapOf("login_id" to "$service-user", "password" to "pw")).first.substringAfterLast('/')
        backend.http("POST", "api/$service/link", agreed + ("auth_info_key" to key))
    }

    /** The alert shows (on the first update, if no other dialog was up then, else on the next resume's), and its `button` is tapped. */
    private fun tapAlert(top: ActivityController<TopActivity>, button: Int) {
        val label = app.getString(button)
        val shown = { topDialog()?.window?.decorView?.find(label) }
        TestServer.waitUntil { shown() != null || topDialog() == null && !AlertDataSet.dataSet().isBeingCommitted() } // or the last update and its dialogs are over
        if (shown() == null) top.pause().resume()
        TestServer.waitUntil { shown() != null }
        shown()!!.performClick()
        idle()
    }

    /** The alert's `button` opens the terms screen, where the terms are ticked and agreed. */
    private fun agreeFromAlert(top: ActivityController<TopActivity>, button: Int) {
        tapAlert(top, button)
        val terms = open<Activity>(shadowOf(app).nextStartedActivity)
        tickTerms(terms)
        terms.findViewById<View>(R.id.doneButton).performClick()
        TestServer.waitUntil { terms.isFinishing } // once the agreement is posted
    }

    @Test
    fun updatedAuAndMyTokyoGasTermsAlertsOpenTheirOwnTermsScreensWhichPostTheAgreement() {
        SettingData.sharedInstance().termsOfUseVersion = SettingData.sharedInstance().defaultTermsOfUseVersion
        link("au", mapOf("au_terms_of_use_version" to version("au/terms_of_use"), "torisetsu_terms_of_use_version" to version("au/torisetsu_terms_of_use")))
        backend.server.publishTerms("au", "20990101", "<p>Revised au ID terms</p>")
        val top = Robolectric.buildActivity(TopActivity::class.java).setup()
        agreeFromAlert(top, R.string.au_upated_terms_of_use_dialog_button_yes)
        val agreed = { service: String -> JSONObject(backend.http("GET", "api/home").second).getJSONObject(service).getString("terms_of_use_version") }
        assertEquals("20990101", agreed("au"))

        backend.http("POST", "api/au/unlink") // au ID and myTOKYOGAS are not linked together
        link("mytokyogas", mapOf("terms_of_use_version" to version("mytokyogas/terms_of_use")))
        backend.server.publishTerms("mytokyogas", "20990101", "<p>Revised myTOKYOGAS terms</p>")
        agreeFromAlert(top, R.string.mytokyogas_upated_terms_of_use_dialog_button_yes)
        assertEquals("20990101", agreed("mytokyogas"))
    }
}
