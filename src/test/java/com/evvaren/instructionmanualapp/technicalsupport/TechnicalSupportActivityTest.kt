package com.evvaren.instructionmanualapp.technicalsupport

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import app.init.ZaltaRoManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.TestServer
import com.evvaren.instructionmanualapp.TorisetsuApplication
import com.garvimex.sdk.support.GarviMexSupport
import com.garvimex.sdk.support.R as SR
import com.garvimex.sdk.support.remote.gateway.service.ZaltaRoService
import com.garvimex.sdk.support.remote.ui.ZaltaRoActivity
import com.google.android.material.textfield.TextInputLayout
import com.mivilin.rescuesdk.stub.SessionServerStub
import com.sun.net.httpserver.HttpServer
import java.io.DataInputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Paths
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import support.remote.ui.PinScreenFragment
import supportstandin.SupportStandInServer

/**
 * Technical support and the support SDK's remote session as the app runs them: the technical-support screen gets a
 * certificate from the backend, then starts the chat, or the remote session against the session server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class TechnicalSupportActivityTest {
    /**
     * Set by the chat test or by `openRemoteSession`, and stopped in `stop` so the next test can
     * bind its own backend.
     */
    private var backend: HttpServer? = null
    /**
     * Set only by `startSessionServer`; stays null for the chat test, so `stop` skips it.
     */
    private var sessionServer: SessionServerStub? = null

    /** The SDK keeps one instance per process, holding the Application; each test's app starts it afresh. */
    @After
    fun stop() {
        backend?.stop(0)
        sessionServer?.close()
        // The tests wait on this flag before opening the screen, so leaving it true would let the
        // next test go on before its own SDK initialisation has finished.
        TechnicalSupport.initialized = false
        // Clears the private static field through reflection; `null` is the receiver because the
        // field is static.
        GarviMexSupport::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The holder is a Kotlin object, so the object itself is passed as the receiver whose
        // field is cleared.
        ZaltaRoManager.ZaltaRoManagerHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
            .set(ZaltaRoManager.ZaltaRoManagerHolder, null)
    }

    @Test
    fun chatAfterConfirmationRegistersWithTheBackendAndHandsTheCertificateToTheChat() {
        val app = ApplicationProvider.getApplicationContext<TorisetsuApplication>()
        val sent = mutableListOf<JSONObject>()
        // Each request body is kept as JSON so the test can later check that exactly one
        // registration was sent and what feature it named.
        backend = TestServer.start { _, body ->
            sent.add(JSONObject(body))
            200 to """{"certificate_number":"TS7-000001","feature":"chat"}"""
        }
        // TorisetsuApplication initialised the SDK against the config server stand-in.
        TestServer.waitUntil { TechnicalSupport.initialized }
        // `setup()` takes the activity through create, start and resume, so its buttons can be
        // clicked at once.
        val activity = Robolectric.buildActivity(TechnicalSupportActivity::class.java,
            TechnicalSupportActivity.newIntent(app, 7, null, "Support", "")).setup().get()

        activity.findViewById<Button>(R.id.chatButton).performClick()
        // Runs the main-looper work the click posted, so the confirmation dialog fragment is added
        // before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle()
        (activity.supportFragmentManager.findFragmentByTag("AlertDialogFragment") as DialogFragment)
            .dialog!!.findViewById<Button>(R.id.okButton).performClick()
        // The chat session appears only after the backend has answered, so this also waits for
        // that round trip.
        TestServer.waitUntil { supportServers.chatSessions().isNotEmpty() }

        // `single()` fails on zero or on several requests, so the test also checks that one click
        // registers only once.
        assertEquals("chat", sent.single().getString("feature"))
        assertTrue(supportServers.chatSessions().single().toString().contains("TS7-000001"))
        TestServer.waitUntil { activity.findViewById<View>(R.id.descriptionText).visibility == View.VISIBLE }
    }

    /** Opens the remote session from the technical-support screen and returns the SDK's screen the app started. */
    private fun openRemoteSession(app: TorisetsuApplication): ZaltaRoActivity {
        backend = TestServer.start { _, _ -> 200 to """{"certificate_number":"TS7-000002","feature":"video"}""" }
        TestServer.waitUntil { TechnicalSupport.initialized }
        val activity = Robolectric.buildActivity(TechnicalSupportActivity::class.java,
            TechnicalSupportActivity.newIntent(app, 7, null, "Support", "")).setup().get()
        // The SDK screen is started only after the backend answers, so the next line waits for the
        // intent instead of reading it at once.
        activity.findViewById<Button>(R.id.cameraScreenShareButton).performClick()
        TestServer.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        // Robolectric records started activities but does not launch them, so the recorded intent
        // is used to build and set up the SDK's screen.
        return Robolectric.buildActivity(ZaltaRoActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    private fun startSessionServer(): SessionServerStub {
        val server = SessionServerStub()
        // These JVM-wide properties make TLS connections in the process trust the stub's own
        // certificate store.
        System.setProperty("javax.net.ssl.trustStore", server.trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stubpass")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // Points the session SDK at the stub's address instead of a real site.
        System.setProperty("com.mivilin.rescuesdk.site", server.site)
        sessionServer = server
        return server
    }

    /** Enters the PIN, picks the share type and agrees to the terms. */
    private fun choose(activity: ZaltaRoActivity, pin: String, shareView: Int) {
        activity.findViewById<EditText>(SR.id.pinInputEditText).setText(pin)
        // Picking a share type opens a terms dialog; `choose` accepts it with its positive button.
        activity.findViewById<View>(shareView).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the work posted by the dialog button run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun cameraShareStreamsToTheTechnicianAndEndingReturnsToPinEntry() {
        val app = ApplicationProvider.getApplicationContext<TorisetsuApplication>()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA)
        // Reports a camera flash on the device before the flashlight button is pressed later in
        // this test.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val server = startSessionServer()
        val activity = openRemoteSession(app)
        val pin = server.issuePin(60_000)
        choose(activity, pin, SR.id.cameraShareView)
        // The technician joins in the next step, and that join is retried until the session the
        // device opened for this PIN exists.
        activity.findViewById<View>(SR.id.startButton).performClick()

        // The technician joins once the device waits for one.
        TestServer.waitUntil { server.sessionIdFor(pin)?.let { runCatching { server.join(it) }.isSuccess } == true }
        val sessionId = server.sessionIdFor(pin)
        val title = activity.findViewById<TextView>(SR.id.connectionTitle)
        // The connected title is the first sign on screen that the join reached the device.
        TestServer.waitUntil { title.text == app.getString(SR.string.pocket_geek_support_connection_screen_connected) }
        val remoteView = openRemoteView(server, sessionId, "MEDIA_STREAM")
        // Consumes the text set-up answer, so the stream then holds only the binary packets that
        // `awaitPacket` parses.
        awaitAccepted(remoteView)
        val technician = DataInputStream(remoteView.getInputStream())
        TestServer.waitUntil { activity.findViewById<View>(SR.id.cameraStreamView).visibility == View.VISIBLE }
        // Packets of other types that arrive first are read and dropped until one of type 320
        // comes.
        awaitPacket(technician, 320)

        // Each press must produce the packet type awaited next. The two pause presses expect 133
        // and then 134, so the second press undoes the first.
        activity.findViewById<View>(SR.id.flashlightButton).performClick()
        awaitPacket(technician, 139)
        activity.findViewById<View>(SR.id.pauseResumeButton).performClick()
        awaitPacket(technician, 133)
        activity.findViewById<View>(SR.id.pauseResumeButton).performClick()
        awaitPacket(technician, 134)

        // The technician draws a stroke; the whiteboard over the stream draws it.
        for (i in 0..4) drawPoint(remoteView, 0.1f * i, 0.1f * i)
        // The whiteboard view's id comes from the camera view library's resources, not from the
        // SDK's `SR`. The loop above sent five points on the diagonal, from (0, 0) to (0.4, 0.4).
        val whiteboard = activity.findViewById<View>(com.mivilin.rescuesdk.ext.remotecameraview.R.id.vsv_whiteboard_view)
        TestServer.waitUntil {
            // A fresh bitmap canvas for each attempt, so the count reflects only the latest draw.
            val canvas = Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
            whiteboard.draw(canvas)
            // Robolectric's canvas shadow records path draws; any entry shows that the
            // technician's stroke reached the view.
            shadowOf(canvas).pathPaintHistoryCount > 0
        }

        // Ending leaves the stream for the connection panel, then PIN entry two seconds later.
        activity.findViewById<View>(SR.id.disconnectButton).performClick()
        TestServer.waitUntil { activity.findViewById<View>(SR.id.connectionLayout).visibility == View.VISIBLE }
        // Each call reads with a short limit of 10, and `waitUntil` repeats it until the device's
        // goodbye line arrives.
        TestServer.waitUntil { server.nextCustomerLine(sessionId, 10) == "BYE" }
        // Advances the main looper's clock by two seconds, so the delayed switch to PIN entry runs
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.supportFragmentManager.findFragmentById(SR.id.container) is PinScreenFragment)
    }

    @Test
    fun aWrongPinShowsTheInvalidPinErrorThenScreenShareStartsTheServiceAndAsksForConsent() {
        val app = ApplicationProvider.getApplicationContext<TorisetsuApplication>()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA)
        val server = startSessionServer()
        val activity = openRemoteSession(app)
        val pin = server.issuePin(60_000)
        // The entered PIN differs from the issued one in both branches: if "000000" was issued,
        // "000001" is entered, otherwise "000000".
        choose(activity, if (pin == "000000") "000001" else "000000", SR.id.cameraShareView)
        activity.findViewById<View>(SR.id.startButton).performClick()

        // The refused PIN sends the screen back to PIN entry, where the layout shows the error.
        TestServer.waitUntil { activity.supportFragmentManager.findFragmentById(SR.id.container) is PinScreenFragment }
        assertEquals(app.getString(SR.string.pocket_geek_support_error_invalid_pin),
            activity.findViewById<TextInputLayout>(SR.id.pinInputEditTextLayout).error)

        // Screen share with the right PIN, in the same app after the camera attempt.
        choose(activity, pin, SR.id.screenShareView)
        // The technician joins once the device waits for one.
        TestServer.waitUntil { server.sessionIdFor(pin)?.let { runCatching { server.join(it) }.isSuccess } == true }
        val sessionId = server.sessionIdFor(pin)
        TestServer.waitUntil { shadowOf(app).peekNextStartedService() != null }
        // Screen share runs through the SDK's service, so a started service with that class is the
        // check.
        assertEquals(ZaltaRoService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // The technician opens the screen remote view: the user is asked to let the screen be captured.
        while (shadowOf(app).nextStartedActivity != null) Unit
        val remoteView = openRemoteView(server, sessionId, "SCREEN")
        TestServer.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("com.mivilin.rescuesdk.internal.streaming.mediaprojection.MediaProjectionConsentActivity",
            shadowOf(app).nextStartedActivity.component!!.className)
        // Only the consent request is checked here, so the technician's socket is closed without
        // reading any packets.
        remoteView.close()

        // The technician ends the session: PIN entry two seconds later.
        server.end(sessionId)
        TestServer.waitUntil { server.nextCustomerLine(sessionId, 10) == "BYE" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.supportFragmentManager.findFragmentById(SR.id.container) is PinScreenFragment)
    }

    /** The technician opens a remote view ("MEDIA_STREAM" camera, "SCREEN"): a REMCTRL data socket and its header lines. */
    private fun openRemoteView(server: SessionServerStub, sessionId: String, type: String): Socket {
        // The data socket is opened on the REMCTRL channel, with 5000 passed as its limit.
        val socket = server.openDataSocket(sessionId, "REMCTRL", 5000)
        // Four newline-ended header lines: the tunnel tag with the session id, "1", the view type,
        // and an empty line that ends the header.
        socket.getOutputStream().write("tunnel-$sessionId\n1\n$type\n\n".toByteArray())
        return socket
    }

    /** Reads the remote view's set-up answer: the lines up to the SDK's OK and the two after it. */
    private fun awaitAccepted(remoteView: Socket) {
        val input = remoteView.getInputStream()
        // Reads bytes up to a newline or end of stream and returns them as a string without the
        // newline.
        val line = { generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }.map { it.toChar() }.joinToString("") }
        while (line() != "OK") Unit
        // Discards the two lines that follow OK, so packet reading starts on a frame boundary.
        line()
        line()
    }

    /** Reads the remote-control packets the device sends the technician up to one of the type. */
    private fun awaitPacket(technician: DataInputStream, type: Int) {
        do {
            TestServer.waitUntil { technician.available() >= 16 }
            // Each packet has a 16-byte little-endian header. The int at offset 8 is a length that
            // includes 8 header bytes, and the int at offset 12 is the type.
            val header = ByteArray(16).also { technician.readFully(it) }
            val fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            // Skips the body: a header whose length field holds 20 is followed by 20 − 8 = 12 body
            // bytes.
            technician.readFully(ByteArray(fields.getInt(8) - 8))
        } while (fields.getInt(12) != type)
    }

    /** One point of whiteboard segment 1, as a remote-control channel frame. */
    private fun drawPoint(remoteView: Socket, x: Float, y: Float) {
        // Five ints and two floats make 28 bytes. The third int is the length 20, so 12 body bytes
        // follow the 16-byte header: segment 1, then x and y. The fourth int is the type, 321.
        val frame = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x5243544C).putInt(20).putInt(20).putInt(321).putInt(1).putFloat(x).putFloat(y)
        remoteView.getOutputStream().write(frame.array())
    }

    companion object {
        private lateinit var supportServers: SupportStandInServer

        @BeforeClass
        @JvmStatic
        fun startSupportServers() {
            // Started once on its default port, serving files from the `stubs/supportstandin`
            // directory under the working directory.
            supportServers = SupportStandInServer.start(SupportStandInServer.DEFAULT_PORT, Paths.get("stubs/supportstandin"))
        }

        @AfterClass
        @JvmStatic
        fun stopSupportServers() {
            // Stopped after the last test, so the port is free for later test classes.
            supportServers.stop()
        }
    }
}
