package com.mivilin.rescuesdk.api.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.mivilin.rescuesdk.api.event.Event;
import com.mivilin.rescuesdk.api.eventbus.Subscribe;
import com.mivilin.rescuesdk.api.ext.CameraStreamingExtension;
import com.mivilin.rescuesdk.api.ext.DeviceInfoExtension;
import com.mivilin.rescuesdk.api.session.config.SessionConfig;
import com.mivilin.rescuesdk.api.session.event.ConnectedEvent;
import com.mivilin.rescuesdk.api.session.event.ConnectingEvent;
import com.mivilin.rescuesdk.api.session.event.ConnectionErrorEvent;
import com.mivilin.rescuesdk.api.session.event.DisconnectedEvent;
import com.mivilin.rescuesdk.api.session.event.DisconnectingEvent;
import com.mivilin.rescuesdk.api.session.event.InvalidPinCodeEvent;
import com.mivilin.rescuesdk.api.session.event.SessionClosedByTechEvent;
import com.mivilin.rescuesdk.api.session.event.SessionHoldEvent;
import com.mivilin.rescuesdk.api.session.event.WaitingForTechnicianEvent;
import com.mivilin.rescuesdk.internal.session.BareSession;
import com.mivilin.rescuesdk.stub.SessionServerStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * R1: a session created as the support SDK creates it runs from Session.connect through its
 * states against the session server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionConnectTest {
    private static SessionServerStub server;

    public static class Recorder {
        final List<Event> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(Event event) {
            events.add(event);
        }
    }

    /**
     * Started once, inside the test environment, so its TLS uses the security providers the
     * SDK's HTTP client sees.
     */
    @Before
    public void startServer() throws Exception {
        if (server != null) {
            return;
        }
        server = new SessionServerStub();
        System.setProperty("javax.net.ssl.trustStore", server.getTrustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty(BareSession.SITE_PROPERTY, server.getSite());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    private Session createSession(Recorder recorder) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        SessionFactory factory = SessionFactory.newInstance();
        factory.useExtension(CameraStreamingExtension.class);
        factory.useExtension(DeviceInfoExtension.class);
        Session[] created = new Session[1];
        factory.create(app, "api-key", session -> {
            created[0] = session;
            session.getEventBus().add(recorder);
        });
        for (int i = 0; i < 500 && created[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("session created", created[0]);
        return created[0];
    }

    private static <T extends Event> T await(Recorder recorder, Class<T> eventClass) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Event event : recorder.events) {
                if (eventClass.isInstance(event)) {
                    return eventClass.cast(event);
                }
            }
            Thread.sleep(20);
        }
        AssertionError failure = new AssertionError("no " + eventClass.getSimpleName() + " in " + recorder.events);
        for (Event event : recorder.events) {
            if (event instanceof ConnectionErrorEvent) {
                failure.initCause(((ConnectionErrorEvent) event).getError());
            }
        }
        throw failure;
    }

    @Test
    public void sessionRunsFromConnectThroughTechnicianJoinHoldAndEnd() throws Exception {
        Recorder recorder = new Recorder();
        Session session = createSession(recorder);
        assertNotNull(session.getExtension(CameraStreamingExtension.class));
        String pin = server.issuePin(60_000);

        session.connect(SessionConfig.createWithPinCode(pin));

        await(recorder, ConnectingEvent.class);
        await(recorder, WaitingForTechnicianEvent.class);
        String sessionId = server.sessionIdFor(pin);
        assertTrue(server.nextCustomerLine(sessionId, 1000).startsWith("SESSION " + sessionId));
        server.join(sessionId);
        await(recorder, ConnectedEvent.class);
        server.hold(sessionId);
        await(recorder, SessionHoldEvent.class);
        server.end(sessionId);
        await(recorder, SessionClosedByTechEvent.class);
        await(recorder, DisconnectingEvent.class);
        await(recorder, DisconnectedEvent.class);
        assertEquals("BYE", server.nextCustomerLine(sessionId, 5000));
    }

    @Test
    public void wrongPinIsRefusedAsInvalidPinCode() throws Exception {
        Recorder recorder = new Recorder();
        Session session = createSession(recorder);
        String pin = server.issuePin(60_000);
        String wrongPin = pin.equals("000000") ? "000001" : "000000";

        session.connect(SessionConfig.createWithPinCode(wrongPin));

        await(recorder, InvalidPinCodeEvent.class);
    }
}
