// Stand-in for the vendored WebRTC fork's capturer (org.webrtc_lmi): delivers frames to an
// observer on the helper's thread between startCapture and stopCapture.
package org.webrtc_lmi;

public interface VideoCapturer {
    interface Observer {
        void onFrameCaptured(VideoFrame frame);
    }

    void initialize(SurfaceTextureHelper surfaceTextureHelper, android.content.Context context, Observer observer);

    void startCapture(int width, int height, int framerate);

    void stopCapture();

    void dispose();
}
