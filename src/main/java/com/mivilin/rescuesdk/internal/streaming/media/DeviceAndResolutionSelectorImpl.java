package com.mivilin.rescuesdk.internal.streaming.media;

import org.webrtc_lmi.CameraEnumerator;

/**
 * Prefers the first back-facing camera, as the customer shows the technician what is in front of
 * them; without one the first camera is used. No camera gives null.
 */
public class DeviceAndResolutionSelectorImpl implements DeviceAndResolutionSelector {
    private final MaximizableResolutionSelector resolutionSelector;

    public DeviceAndResolutionSelectorImpl(MaximizableResolutionSelector resolutionSelector) {
        this.resolutionSelector = resolutionSelector;
    }

    @Override
    public DeviceAndResolution select(ResolutionBase maxResolution, CameraEnumerator cameraEnumerator) {
        String[] deviceNames = cameraEnumerator.getDeviceNames();
        if (deviceNames.length == 0) {
            return null;
        }
        String deviceName = deviceNames[0];
        for (String name : deviceNames) {
            if (cameraEnumerator.isBackFacing(name)) {
                deviceName = name;
                break;
            }
        }
        return new DeviceAndResolution(deviceName, maxResolution == null
                ? resolutionSelector.select(cameraEnumerator.getSupportedFormats(deviceName))
                : resolutionSelector.select(cameraEnumerator.getSupportedFormats(deviceName), maxResolution));
    }
}
