package com.mivilin.rescuesdk.api.ext;

/**
 * Streams the device camera to the technician and renders it, with the technician's drawings,
 * into a {@link CameraStreamView}.
 */
public interface CameraStreamingExtension extends Extension {
    void startRendering(CameraStreamView cameraStreamView);

    void stopRendering();

    void flashOn();

    void flashOff();
}
