/*
 * Holds a camera's device name and the capture format chosen for it in final fields; it is
 * produced by DeviceAndResolutionSelector.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import org.webrtc_lmi.CameraEnumerationAndroid;

/**
 * A camera and the capture format chosen for it.
 */
public class DeviceAndResolution {
    private final String deviceName;
    private final CameraEnumerationAndroid.CaptureFormat format;

    public DeviceAndResolution(String deviceName, CameraEnumerationAndroid.CaptureFormat format) {
        this.deviceName = deviceName;
        this.format = format;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * This can be null: BestEffortResolutionSelector returns null for an empty format list, and
     * the selector passes that result through.
     */
    public CameraEnumerationAndroid.CaptureFormat getFormat() {
        return format;
    }
}
