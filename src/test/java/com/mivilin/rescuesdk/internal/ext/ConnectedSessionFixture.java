/*
 * Sets up the streaming tests against a live session server stub. Before each test it starts a new
 * stub and points the JVM's TLS trust-store properties and the SDK's site property at it. It
 * closes the stub after the test. create builds a session through SessionFactory and subscribes
 * this fixture to the session's event bus, so the session's events collect in events.
 * connectAndJoin goes further: it connects with a PIN the stub issues, has the stub join the
 * technician, and leaves session and sessionId ready for the subclass. await is the only way these
 * steps wait: it runs the Robolectric main looper between polls, so work posted to the main thread
 * gets to run.
 */
package com.mivilin.rescuesdk.internal.ext;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mivilin.rescuesdk.api.event.Event;
import com.mivilin.rescuesdk.api.eventbus.Subscribe;
import com.mivilin.rescuesdk.api.ext.Extension;
import com.mivilin.rescuesdk.api.session.Session;
import com.mivilin.rescuesdk.api.session.SessionFactory;
import com.mivilin.rescuesdk.api.session.config.SessionConfig;
import com.mivilin.rescuesdk.api.session.event.ConnectedEvent;
import com.mivilin.rescuesdk.api.session.event.WaitingForTechnicianEvent;
import com.mivilin.rescuesdk.internal.session.BareSession;
import com.mivilin.rescuesdk.internal.streaming.comm.RemoteControlChannelItem;
import com.mivilin.rescuesdk.stub.SessionServerStub;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** The streaming tests' common part: the session server stand-in, and a session with one extension that a technician has joined. */
public abstract class ConnectedSessionFixture {
    /**
     * A new stub is assigned before each test and closed after it, so this static field only ever
     * holds the current test's server.
     */
    protected static SessionServerStub server;
    /**
     * Events may be added while find, or await's failure message, walks the list. A copy-on-write
     * list lets that iteration go on without a ConcurrentModificationException.
     */
    public final List<Event> events = new CopyOnWriteArrayList<>();
    protected final Application app = RuntimeEnvironment.getApplication();
    protected Session session;
    protected String sessionId;

    /**
     * The parameter is the Event base type, so any event the bus hands this subscriber is
     * recorded, whatever its concrete class.
     */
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
        // The default TLS trust manager reads these properties when it loads its trust store. If
        // the password or type does not match the stub's trust-store file, loading that file
        // fails.
        System.setProperty("javax.net.ssl.trustStore", server.getTrustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Makes the session talk to the stub's site, so no outside server is needed.
        System.setProperty(BareSession.SITE_PROPERTY, server.getSite());
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** Creates a session with the extensions, as the support SDK creates it, recording its events. */
    @SafeVarargs
    protected final void create(Class<? extends Extension>... extensions) throws Exception {
        SessionFactory factory = SessionFactory.newInstance();
        for (Class<? extends Extension> extension : extensions) {
            factory.useExtension(extension);
        }
        // The creation callback cannot assign a local variable and may run later. A one-element
        // array carries the session out, and await polls until it is set.
        Session[] created = new Session[1];
        factory.create(app, "api-key", made -> {
            created[0] = made;
            // The fixture registers on the event bus inside the callback, before connect is ever
            // called. Events raised while connecting are therefore recorded too.
            made.getEventBus().add(this);
        });
        // Fails the test if no session arrives within await's polling limit.
        await(() -> created[0] != null);
        session = created[0];
    }

    /** Creates a session with the extension, connects it with a fresh PIN and lets the technician join. */
    protected void connectAndJoin(Class<? extends Extension> extension, String... permissions) throws Exception {
        // Permissions are granted before the session and its extension are created, so they
        // already count as granted when those start.
        shadowOf(app).grantPermissions(permissions);
        create(extension);
        String pin = server.issuePin(60_000);
        session.connect(SessionConfig.createWithPinCode(pin));
        // The steps follow the device's progress. First the test waits until the device reports it
        // is waiting for a technician. Then it looks up the session the PIN opened and joins it,
        // and finally it waits for the connected event.
        await(() -> find(WaitingForTechnicianEvent.class) != null);
        sessionId = server.sessionIdFor(pin);
        server.join(sessionId);
        await(() -> find(ConnectedEvent.class) != null);
    }

    /** Sends a technician's packet to the device on the remote view's remote-control channel. */
    protected static void send(Socket remoteView, byte[] packet) throws IOException {
        // Each channel frame starts with an 8-byte little-endian header: the remote-control
        // channel id, then the payload length, each as a 4-byte int. For a 20-byte packet the
        // length bytes are 14 00 00 00, followed by the 20 payload bytes.
        remoteView.getOutputStream().write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(RemoteControlChannelItem.CHAN_REMOTECONTROL).putInt(packet.length).array());
        remoteView.getOutputStream().write(packet);
    }

    /**
     * Returns the first recorded event that is an instance of the class, subclasses included. It
     * returns null when there is none, which is what the await conditions test for.
     */
    protected <T> T find(Class<T> eventClass) {
        for (Event event : events) {
            if (eventClass.isInstance(event)) {
                return eventClass.cast(event);
            }
        }
        return null;
    }

    /**
     * Polls at most 500 times. Each round idles the main looper, then sleeps 20 ms, so the
     * sleeping alone adds up to about 10 seconds. The loop stops early as soon as the condition
     * holds.
     */
    protected void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checks the condition once more after the loop. If it still fails, the message lists
        // every event recorded so far.
        assertTrue("condition not met; events: " + events, condition.getAsBoolean());
    }
}
