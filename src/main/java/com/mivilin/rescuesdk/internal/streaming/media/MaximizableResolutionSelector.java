/*
 * A resolution selector that also picks one capture format from a list, given an extra maximum
 * resolution argument.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import java.util.List;

import org.webrtc_lmi.CameraEnumerationAndroid;

public interface MaximizableResolutionSelector extends ResolutionSelector {
    CameraEnumerationAndroid.CaptureFormat select(List<? extends CameraEnumerationAndroid.CaptureFormat> formatList, Resolution maxResolution);
}
