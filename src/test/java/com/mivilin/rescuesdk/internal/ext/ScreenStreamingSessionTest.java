package com.mivilin.rescuesdk.internal.ext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.mivilin.rescuesdk.api.ext.DeviceScreenStreamingExtension;
import com.mivilin.rescuesdk.internal.streaming.mediaprojection.MediaProjectionConsentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

/**
 * R3: once the technician opens the screen remote view of a connected session, the user is asked
 * for media-projection consent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenStreamingSessionTest extends ConnectedSessionFixture {
    @Test
    public void screenRemoteViewAsksForMediaProjectionConsent() throws Exception {
        connectAndJoin(DeviceScreenStreamingExtension.class, Manifest.permission.INTERNET);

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
        session.disconnect();
        technician.join(15_000);
    }
}
