/*
 * Walks ZaltaRoActivity through its remote-support screens in one Robolectric test. ZaltaRoManager
 * is first initialised with a loopback terms URL. A PIN with a letter leaves the camera-share view
 * disabled, while "123456" enables it. Clicking that view opens a dialog whose single link shows
 * SupportTermsFragment with that URL loaded. Agreeing shows PrimaryScreenFragment, whose Start
 * button requests the camera permission. After each click that swaps fragments, the main looper is
 * idled before the container is checked.
 */
package support.remote.ui

import android.Manifest
import android.app.Application
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.init.ZaltaRoManager
import b0.PrimaryScreenFragment
import com.garvimex.sdk.support.R
import com.garvimex.sdk.support.remote.ui.ZaltaRoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import ui.SupportTermsFragment

/** The remote-support screens: PIN entry, the terms page and the camera pre-screen, as ZaltaRoActivity joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteSupportScreensTest {

    @Test
    fun validPinLeadsThroughTheTermsToTheCameraPermissionRequest() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The terms URL only has to match what the WebView shadow records. Robolectric's WebView
        // does not fetch it.
        ZaltaRoManager.ZaltaRoManagerHolder.initialize(app, "Torisetsu", "api-key", "http://127.0.0.1:1/terms")
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be found and clicked.
        val activity = Robolectric.buildActivity(ZaltaRoActivity::class.java).setup().get()
        val pin = activity.findViewById<EditText>(R.id.pinInputEditText)
        val cameraShare = activity.findViewById<View>(R.id.cameraShareView)

        // Setting the text runs the activity's input handling synchronously, so isEnabled can be
        // read right after each setText.
        pin.setText("12a456")
        assertFalse(cameraShare.isEnabled)
        pin.setText("123456")
        assertTrue(cameraShare.isEnabled)

        // The consent dialog's terms link opens the terms page, which loads the configured URL.
        cameraShare.performClick()
        // The latest dialog is the one the camera-share click has just shown.
        val body = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.body)
        val text = body.text as Spanned
        // single() throws if the body holds no clickable span or more than one. The test therefore
        // also requires exactly one link in the dialog text.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(body)
        // Lets the fragment transaction started by the link run before the container is inspected.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is SupportTermsFragment)
        val webView = activity.findViewById<WebView>(R.id.termsOfServiceWebView)
        assertEquals("http://127.0.0.1:1/terms", shadowOf(webView).lastLoadedUrl)

        // Agreeing opens the camera pre-screen; Start asks for the camera permission.
        activity.findViewById<View>(R.id.agreeButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is PrimaryScreenFragment)
        activity.findViewById<View>(R.id.startButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The shadow keeps the last permission request, which must ask for exactly the camera
        // permission and nothing else.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
    }
}
