package com.mivilin.rescuesdk.internal.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.mivilin.rescuesdk.api.event.Event;
import com.mivilin.rescuesdk.api.eventbus.Subscribe;
import com.mivilin.rescuesdk.api.ext.DeviceScreenStreamingExtension;
import com.mivilin.rescuesdk.api.session.Session;
import com.mivilin.rescuesdk.api.session.SessionFactory;
import com.mivilin.rescuesdk.api.session.config.SessionConfig;
import com.mivilin.rescuesdk.api.session.event.ConnectedEvent;
import com.mivilin.rescuesdk.api.session.event.WaitingForTechnicianEvent;
import com.mivilin.rescuesdk.internal.session.BareSession;
import com.mivilin.rescuesdk.internal.streaming.mediaprojection.MediaProjectionConsentActivity;
import com.mivilin.rescuesdk.stub.SessionServerStub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

/**
 * R3: once the technician opens the screen remote view of a connected session, the user is asked
 * for media-projection consent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenStreamingSessionTest {
    private static SessionServerStub server;
    public final List<Event> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(Event event) {
        events.add(event);
    }

    /**
     * Started inside the test environment, so its TLS uses the security providers the SDK sees.
     */
    @Before
    public void startServer() throws Exception {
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

    @Test
    public void screenRemoteViewAsksForMediaProjectionConsent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        SessionFactory factory = SessionFactory.newInstance();
        factory.useExtension(DeviceScreenStreamingExtension.class);
        Session[] created = new Session[1];
        factory.create(app, "api-key", session -> {
            created[0] = session;
            session.getEventBus().add(this);
        });
        await(() -> created[0] != null);
        String pin = server.issuePin(60_000);
        created[0].connect(SessionConfig.createWithPinCode(pin));
        await(() -> find(WaitingForTechnicianEvent.class) != null);
        String sessionId = server.sessionIdFor(pin);
        server.join(sessionId);
        await(() -> find(ConnectedEvent.class) != null);

        Thread technician = new Thread(() -> {
            try {
                server.startRemoteView(sessionId, "SCREEN", 10_000);
            } catch (Exception ignored) {
            }
        });
        technician.start();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MediaProjectionConsentActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        created[0].disconnect();
        technician.join(15_000);
    }

    private <T> T find(Class<T> eventClass) {
        for (Event event : events) {
            if (eventClass.isInstance(event)) {
                return eventClass.cast(event);
            }
        }
        return null;
    }

    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met; events: " + events, condition.getAsBoolean());
    }
}
