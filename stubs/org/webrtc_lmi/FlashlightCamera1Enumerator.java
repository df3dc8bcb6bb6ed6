// Stand-in for the vendored WebRTC fork's camera-1 enumerator with torch control (org.webrtc_lmi).
// A device stand-in: one back camera whose capturer produces frames of one solid colour at the
// requested size and rate, and a torch that only logs its switching.
package org.webrtc_lmi;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FlashlightCamera1Enumerator implements CameraEnumerator, Flashlight {
    static final String BACK_CAMERA = "Camera 0, Facing back";

    /** Frames are plain Java buffers whatever captureToTexture says. */
    public FlashlightCamera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[]{BACK_CAMERA};
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return BACK_CAMERA.equals(deviceName);
    }

    @Override
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        // Framerates here are plain frames per second, while WebRTC's Camera1 formats hold their
        // ranges in fps multiplied by 1000.
        return Arrays.asList(
                new CameraEnumerationAndroid.CaptureFormat(1280, 720, 15, 30),
                new CameraEnumerationAndroid.CaptureFormat(640, 480, 15, 30),
                new CameraEnumerationAndroid.CaptureFormat(352, 288, 15, 30));
    }

    @Override
    public VideoCapturer createCapturer(String deviceName) {
        if (!isBackFacing(deviceName)) {
            throw new IllegalArgumentException("No such camera: " + deviceName);
        }
        return new SolidColourCapturer();
    }

    @Override
    public boolean setFlashlight(boolean on) {
        android.util.Log.i("FlashlightStandIn", "torch " + (on ? "on" : "off"));
        return true;
    }

    private static class SolidColourCapturer implements VideoCapturer {
        private SurfaceTextureHelper helper;
        private Observer observer;
        private ScheduledFuture<?> task;

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, Observer observer) {
            this.helper = surfaceTextureHelper;
            this.observer = observer;
        }

        @Override
        public synchronized void startCapture(int width, int height, int framerate) {
            stopCapture();
            long periodMs = 1000L / Math.max(1, framerate);
            VideoFrame.Buffer buffer = solidBuffer(width, height);
            task = helper.getThread().scheduleAtFixedRate(
                    () -> observer.onFrameCaptured(new VideoFrame(buffer, System.nanoTime())), 0, periodMs, TimeUnit.MILLISECONDS);
        }

        @Override
        public synchronized void stopCapture() {
            if (task != null) {
                task.cancel(false);
                task = null;
            }
        }

        @Override
        public void dispose() {
            stopCapture();
        }

        /** A mid grey-green frame: Y 120, U 100, V 110. */
        private static VideoFrame.Buffer solidBuffer(int width, int height) {
            int chromaWidth = (width + 1) / 2;
            int chromaHeight = (height + 1) / 2;
            ByteBuffer y = fill(width * height, 120);
            ByteBuffer u = fill(chromaWidth * chromaHeight, 100);
            ByteBuffer v = fill(chromaWidth * chromaHeight, 110);
            return JavaI420Buffer.wrap(width, height, y, width, u, chromaWidth, v, chromaWidth, null);
        }

        private static ByteBuffer fill(int size, int value) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(size);
            for (int i = 0; i < size; i++) {
                buffer.put((byte) value);
            }
            buffer.rewind();
            return buffer;
        }
    }
}
