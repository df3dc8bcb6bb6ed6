package com.mivilin.rescuesdk.internal.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.mivilin.rescuesdk.api.ext.CameraStreamingExtension;
import com.mivilin.rescuesdk.api.streaming.StreamingClient;
import com.mivilin.rescuesdk.api.streaming.camera.event.CameraStreamingStartedEvent;
import com.mivilin.rescuesdk.api.streaming.camera.event.FlashlightStateEvent;
import com.mivilin.rescuesdk.api.streaming.event.StreamingStoppedEvent;
import com.google.common.io.BaseEncoding;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.MediaSessionMessagePacket;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

import rescueProtocol.Message;
import rescueProtocol.Payload;
import rescueProtocol.VideoStreamFrozen;

/**
 * Once the technician opens the camera remote view of a connected session, the camera streams
 * through the media session stand-in, flash and pause reach the technician, and a freeze request
 * on the data channel freezes the stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraStreamingSessionTest extends ConnectedSessionFixture {
    @Test
    public void cameraStreamsToTheTechnicianWithFlashAndPause() throws Exception {
        connectAndJoin(CameraStreamingExtension.class, Manifest.permission.INTERNET, Manifest.permission.CAMERA);

        Socket remoteView = server.startRemoteView(sessionId, "MEDIA_STREAM", 5000);
        assertNotNull("remote view accepted", remoteView);
        DataInputStream technician = new DataInputStream(remoteView.getInputStream());
        await(() -> find(CameraStreamingStartedEvent.class) != null);
        assertEquals("320:offer:Rescue MediaSession", nextPacket(technician));

        session.getExtension(CameraStreamingExtension.class).flashOn();
        assertEquals("139", nextPacket(technician));
        await(() -> find(FlashlightStateEvent.class) != null);
        StreamingClient client = find(CameraStreamingStartedEvent.class).getStreamingClient();
        client.pause();
        assertEquals("133", nextPacket(technician));
        // A freeze request on the media session's data channel comes back as the frozen packet.
        Message freeze = Message.create(0L, Payload.asPayload(new VideoStreamFrozen.Builder()));
        send(remoteView, new MediaSessionMessagePacket("endpoint:technician:"
                + BaseEncoding.base64().encode(freeze.getByteBuffer().array())).write());
        assertEquals("137", nextPacket(technician));

        remoteView.close();
        await(() -> find(StreamingStoppedEvent.class) != null);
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
}
