/*
 * Drives one VideoCapturer from two flags, started and paused, which updateCapture combines, and
 * dispatches camera acquired or released events on each real transition. Frames arrive through
 * onFrameCaptured, which holds a retained reference to the latest frame and forwards it to the
 * sink set by onVideoFrameSinkChange; dispose stops the camera and releases that reference. State
 * is guarded by this object's lock, because frames and control calls can come from different
 * threads.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import android.content.Context;

import com.mivilin.mediaclientlibjava.IVideoFrameSink;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.internal.streaming.camera.event.CameraAcquiredEvent;
import com.mivilin.rescuesdk.internal.streaming.camera.event.CameraReleasedEvent;

import org.webrtc_lmi.CameraEnumerationAndroid;
import org.webrtc_lmi.CameraEnumerator;
import org.webrtc_lmi.SurfaceTextureHelper;
import org.webrtc_lmi.VideoCapturer;
import org.webrtc_lmi.VideoFrame;

/**
 * Opens one camera in one format and passes its frames to the current sink. Construction opens the
 * camera and starts capturing; stopCapture and startCapture follow the app going to the background
 * and back. While paused the camera is stopped; while frozen the last frame is passed on again in
 * place of each new one.
 */
public class CameraFrameCapturer implements VideoCapturer.Observer {
    private final VideoCapturer capturer;
    private final CameraEnumerationAndroid.CaptureFormat format;
    private final EventDispatcher bus;
    /**
     * Null until onVideoFrameSinkChange sets it; frames arriving meanwhile are kept but not passed
     * on.
     */
    private IVideoFrameSink sink;
    /**
     * Holds one retain of the frame; it is released when a newer frame replaces it or on dispose.
     */
    private VideoFrame lastFrame;
    private boolean started;
    private boolean paused;
    private boolean frozen;
    /**
     * Tracks the capturer's actual state, so updateCapture can skip repeated start or stop calls.
     */
    private boolean capturing;

    public CameraFrameCapturer(String deviceName, CameraEnumerator cameraEnumerator, Context context,
                               CameraEnumerationAndroid.CaptureFormat format,
                               SurfaceTextureHelper surfaceTextureHelper, EventDispatcher bus) {
        this.format = format;
        this.bus = bus;
        // The capturer is created and initialized with this object as its observer before the
        // first startCapture.
        capturer = cameraEnumerator.createCapturer(deviceName);
        capturer.initialize(surfaceTextureHelper, context, this);
        startCapture();
    }

    public synchronized void onVideoFrameSinkChange(IVideoFrameSink sink) {
        this.sink = sink;
    }

    public synchronized void startCapture() {
        started = true;
        updateCapture();
    }

    public synchronized void stopCapture() {
        started = false;
        updateCapture();
    }

    public synchronized void pauseCapture() {
        paused = true;
        updateCapture();
    }

    public synchronized void resumeCapture() {
        paused = false;
        updateCapture();
    }

    public synchronized void freezeCapture() {
        // Capture keeps running; the change only takes effect at the next frame.
        frozen = true;
    }

    public synchronized void unfreezeCapture() {
        frozen = false;
    }

    public synchronized void dispose() {
        // Stopping first dispatches CameraReleasedEvent if the camera was capturing.
        stopCapture();
        capturer.dispose();
        if (lastFrame != null) {
            lastFrame.release();
            lastFrame = null;
        }
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        IVideoFrameSink target;
        VideoFrame toSend;
        synchronized (this) {
            // When frozen but no frame has been kept yet, the incoming frame is kept so that there
            // is something to repeat.
            if (!frozen || lastFrame == null) {
                // Retaining keeps the frame alive after this callback, and releasing the previous
                // one balances its earlier retain.
                frame.retain();
                if (lastFrame != null) {
                    lastFrame.release();
                }
                lastFrame = frame;
            }
            // The sink and frame are read under the lock, and OnFrame is called after the lock is
            // released.
            target = sink;
            toSend = lastFrame;
        }
        if (target != null) {
            target.OnFrame(toSend);
        }
    }

    private void updateCapture() {
        boolean wanted = started && !paused;
        // Example: calling pauseCapture while already stopped gives wanted false, equal to
        // capturing, so no event is sent.
        if (wanted == capturing) {
            return;
        }
        capturing = wanted;
        if (wanted) {
            // Capture uses the format's width, height and highest frame rate.
            capturer.startCapture(format.width, format.height, format.framerate.max);
            bus.dispatch(new CameraAcquiredEvent());
        } else {
            capturer.stopCapture();
            bus.dispatch(new CameraReleasedEvent());
        }
    }
}
