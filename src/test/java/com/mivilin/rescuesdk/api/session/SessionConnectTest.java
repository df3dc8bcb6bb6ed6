/*
 * Tests a session made by the fixture's `create`, with the camera-streaming and device-info
 * extensions, from `Session.connect` through its events against the fixture's session server stub.
 * Each step on the server side, such as issuing a PIN, joining, holding and ending, is followed by
 * `await` on the event the session should raise, found through `find`. The wrong-PIN test checks
 * that a PIN other than the issued one raises the invalid-PIN event.
 */
package com.mivilin.rescuesdk.api.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.mivilin.rescuesdk.api.ext.CameraStreamingExtension;
import com.mivilin.rescuesdk.api.ext.DeviceInfoExtension;
import com.mivilin.rescuesdk.api.session.config.SessionConfig;
import com.mivilin.rescuesdk.api.session.event.ConnectedEvent;
import com.mivilin.rescuesdk.api.session.event.ConnectingEvent;
import com.mivilin.rescuesdk.api.session.event.DisconnectedEvent;
import com.mivilin.rescuesdk.api.session.event.DisconnectingEvent;
import com.mivilin.rescuesdk.api.session.event.InvalidPinCodeEvent;
import com.mivilin.rescuesdk.api.session.event.SessionClosedByTechEvent;
import com.mivilin.rescuesdk.api.session.event.SessionHoldEvent;
import com.mivilin.rescuesdk.api.session.event.WaitingForTechnicianEvent;
import com.mivilin.rescuesdk.internal.ext.ConnectedSessionFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A session created as the support SDK creates it runs from Session.connect through its
 * states against the session server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionConnectTest extends ConnectedSessionFixture {

    @Before
    public void createSession() throws Exception {
        // The session needs network permission before `connect`, so it is granted before the
        // session is created.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        create(CameraStreamingExtension.class, DeviceInfoExtension.class);
    }

    @Test
    public void sessionRunsFromConnectThroughTechnicianJoinHoldAndEnd() throws Exception {
        assertNotNull(session.getExtension(CameraStreamingExtension.class));
        String pin = server.issuePin(60_000);

        session.connect(SessionConfig.createWithPinCode(pin));

        await(() -> find(ConnectingEvent.class) != null);
        await(() -> find(WaitingForTechnicianEvent.class) != null);
        // The server knows the session id for the PIN only once the device has connected with it,
        // which the waiting event shows.
        String sessionId = server.sessionIdFor(pin);
        // The device's first line names its session, so the test can check that the id matches
        // before the technician joins.
        assertTrue(server.nextCustomerLine(sessionId, 1000).startsWith("SESSION " + sessionId));
        server.join(sessionId);
        await(() -> find(ConnectedEvent.class) != null);
        server.hold(sessionId);
        await(() -> find(SessionHoldEvent.class) != null);
        server.end(sessionId);
        await(() -> find(SessionClosedByTechEvent.class) != null);
        // After the technician ends the session, the device raises the closed, disconnecting and
        // disconnected events in turn.
        await(() -> find(DisconnectingEvent.class) != null);
        await(() -> find(DisconnectedEvent.class) != null);
        // The device's last line to the server is its goodbye.
        assertEquals("BYE", server.nextCustomerLine(sessionId, 5000));
    }

    @Test
    public void wrongPinIsRefusedAsInvalidPinCode() throws Exception {
        String pin = server.issuePin(60_000);
        // The entered PIN always differs from the issued one: "000001" if "000000" was issued,
        // otherwise "000000".
        String wrongPin = pin.equals("000000") ? "000001" : "000000";

        session.connect(SessionConfig.createWithPinCode(wrongPin));

        await(() -> find(InvalidPinCodeEvent.class) != null);
    }
}
