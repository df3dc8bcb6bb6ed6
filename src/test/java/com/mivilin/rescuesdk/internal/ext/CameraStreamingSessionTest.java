package com.mivilin.rescuesdk.internal.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.mivilin.rescuesdk.api.event.Event;
import com.mivilin.rescuesdk.api.eventbus.Subscribe;
import com.mivilin.rescuesdk.api.ext.CameraStreamingExtension;
import com.mivilin.rescuesdk.api.session.Session;
import com.mivilin.rescuesdk.api.session.SessionFactory;
import com.mivilin.rescuesdk.api.session.config.SessionConfig;
import com.mivilin.rescuesdk.api.session.event.ConnectedEvent;
import com.mivilin.rescuesdk.api.session.event.WaitingForTechnicianEvent;
import com.mivilin.rescuesdk.api.streaming.StreamingClient;
import com.mivilin.rescuesdk.api.streaming.camera.event.CameraStreamingStartedEvent;
import com.mivilin.rescuesdk.api.streaming.camera.event.FlashlightStateEvent;
import com.mivilin.rescuesdk.api.streaming.event.StreamingStoppedEvent;
import com.google.common.io.BaseEncoding;
import com.mivilin.rescuesdk.internal.session.BareSession;
import com.mivilin.rescuesdk.internal.streaming.comm.RemoteControlChannelItem;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.MediaSessionMessagePacket;
import com.mivilin.rescuesdk.stub.SessionServerStub;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

import rescueProtocol.Message;
import rescueProtocol.Payload;
import rescueProtocol.VideoStreamFrozen;

/**
 * R2: once the technician opens the camera remote view of a connected session, the camera streams
 * through the media session stand-in, flash and pause reach the technician, and a freeze request
 * on the data channel freezes the stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraStreamingSessionTest {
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
    public void cameraStreamsToTheTechnicianWithFlashAndPause() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA);
        SessionFactory factory = SessionFactory.newInstance();
        factory.useExtension(CameraStreamingExtension.class);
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

        Socket remoteView = server.startRemoteView(sessionId, "MEDIA_STREAM", 5000);
        assertNotNull("remote view accepted", remoteView);
        DataInputStream technician = new DataInputStream(remoteView.getInputStream());
        await(() -> find(CameraStreamingStartedEvent.class) != null);
        assertEquals("320:offer:Rescue MediaSession", nextPacket(technician));

        created[0].getExtension(CameraStreamingExtension.class).flashOn();
        assertEquals("139", nextPacket(technician));
        await(() -> find(FlashlightStateEvent.class) != null);
        StreamingClient client = find(CameraStreamingStartedEvent.class).getStreamingClient();
        client.pause();
        assertEquals("133", nextPacket(technician));
        // A freeze request on the media session's data channel comes back as the frozen packet.
        Message freeze = Message.create(0L, Payload.asPayload(new VideoStreamFrozen.Builder()));
        byte[] packet = new MediaSessionMessagePacket("endpoint:technician:"
                + BaseEncoding.base64().encode(freeze.getByteBuffer().array())).write();
        remoteView.getOutputStream().write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(RemoteControlChannelItem.CHAN_REMOTECONTROL).putInt(packet.length).array());
        remoteView.getOutputStream().write(packet);
        assertEquals("137", nextPacket(technician));

        remoteView.close();
        await(() -> find(StreamingStoppedEvent.class) != null);
    }

    private <T> T find(Class<T> eventClass) {
        for (Event event : events) {
            if (eventClass.isInstance(event)) {
                return eventClass.cast(event);
            }
        }
        return null;
    }

    /**
     * Reads the next channel frame from the device, one packet each: its type, and for media
     * signalling also its text; null if none comes.
     */
    private static String nextPacket(DataInputStream technician) throws Exception {
        for (int i = 0; i < 500 && technician.available() < 16; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (technician.available() < 16) {
            return null;
        }
        byte[] header = new byte[16];
        technician.readFully(header);
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        byte[] payload = new byte[fields.getInt(8) - 8];
        technician.readFully(payload);
        int type = fields.getInt(12);
        return type == 320 ? type + ":" + new String(payload, StandardCharsets.UTF_8) : String.valueOf(type);
    }

    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met; events: " + events, condition.getAsBoolean());
    }
}
