package com.mivilin.rescuesdk.internal.streaming.media;

import org.webrtc_lmi.CameraEnumerator;

/**
 * Chooses the camera and its format; maxResolution null means no upper bound.
 */
public interface DeviceAndResolutionSelector {
    DeviceAndResolution select(ResolutionBase maxResolution, CameraEnumerator cameraEnumerator);
}
