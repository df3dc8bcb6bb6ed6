/*
 * Runs one end-to-end screen-sharing test on top of ConnectedSessionFixture. A session with
 * DeviceScreenStreamingExtension is connected, and a separate thread plays the technician opening
 * a SCREEN remote view on the stub. The main thread answers the resulting media-projection consent
 * with a fake projection. The technician's drawing packets then go out over the remote view's
 * socket, and the test waits for a WhiteboardCanvas among the window manager's views. mouse builds
 * the mouse packets.
 */
package com.mivilin.rescuesdk.internal.ext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;

import com.mivilin.rescuesdk.api.ext.DeviceScreenStreamingExtension;
import com.mivilin.rescuesdk.internal.comm.PacketBuilder;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.ControlEventPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.RcPacketConstants;
import com.mivilin.rescuesdk.internal.streaming.mediaprojection.MediaProjectionConsentActivity;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.WhiteboardCanvas;

import java.lang.reflect.Proxy;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Once the technician opens the screen remote view of a connected session, the user is asked
 * for media-projection consent; once it is given, the technician's stroke shows on the whiteboard
 * overlay window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenStreamingSessionTest extends ConnectedSessionFixture {
    @Test
    public void screenRemoteViewAsksForConsentThenShowsTheTechniciansStroke() throws Exception {
        connectAndJoin(DeviceScreenStreamingExtension.class, Manifest.permission.INTERNET);
        // Robolectric's Settings.canDrawOverlays reports true from here on, so the overlay
        // permission counts as granted.
        ShadowSettings.setCanDrawOverlays(true);

        // startRemoteView blocks until the device side answers, and that needs the consent the
        // main thread gives below, so it runs on its own thread. Its exceptions are swallowed. A
        // failure therefore shows up as remoteView[0] staying null, which makes the await after
        // the consent fail.
        Socket[] remoteView = new Socket[1];
        Thread technician = new Thread(() -> {
            try {
                remoteView[0] = server.startRemoteView(sessionId, "SCREEN", 10_000);
            } catch (Exception ignored) {
            }
        });
        technician.start();
        // Peeks without consuming the recorded activity start. The next line takes that same
        // intent off the queue.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent consent = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaProjectionConsentActivity.class.getName(), consent.getComponent().getClassName());

        // The user allows the capture: the system's consent screen answers with a projection.
        ShadowActivity consentActivity = shadowOf(Robolectric.buildActivity(MediaProjectionConsentActivity.class, consent).create().get());
        // The consent activity is created from the recorded intent and in turn starts an activity
        // for result. attachInterface makes queryLocalInterface return the proxy, so converting
        // this binder to IMediaProjection yields the proxy without any IPC. The proxy answers
        // asBinder with the binder itself and returns null from every other method.
        Binder projection = new Binder();
        projection.attachInterface((IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? projection : null),
                IMediaProjection.class.getName());
        Bundle result = new Bundle();
        // The platform's media projection manager reads the projection's binder from this extra
        // when it turns a consent result into a MediaProjection.
        result.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection);
        // Hands RESULT_OK and the projection back to the consent activity, for the very intent it
        // had started.
        consentActivity.receiveResult(consentActivity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtras(result));
        await(() -> remoteView[0] != null);

        // The technician turns drawing on and draws a stroke: the overlay window shows it.
        send(remoteView[0], new ControlEventPacket(RcPacketConstants.EVENT_DRAWMODE_ON).write());
        // After drawing mode is turned on, the stroke goes pen down at (100, 100), moves to (200,
        // 200), and lifts there.
        send(remoteView[0], mouse(100, 100, 1));
        send(remoteView[0], mouse(200, 200, 0));
        send(remoteView[0], mouse(200, 200, 2));
        // The window manager's shadow lists the views added to it, which is where the overlay
        // window is looked for.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        await(() -> windowManager.getViews().stream().anyMatch(view -> view instanceof WhiteboardCanvas));
        // The session is disconnected before the technician thread is joined. The join is capped
        // at 15 seconds, so a stuck thread cannot hold up the test for good.
        session.disconnect();
        technician.join(15_000);
    }

    /** A technician's mouse packet: position and action (1 down, 0 move, 2 up). */
    private static byte[] mouse(int x, int y, int action) {
        // The values are written in the order x, y, action, then two zeros.
        return new PacketBuilder(RcPacketConstants.ID_MOUSE, 20).add(x, y, action, 0, 0).build();
    }
}
