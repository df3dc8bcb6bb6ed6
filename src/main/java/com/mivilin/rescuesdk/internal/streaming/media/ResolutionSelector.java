/*
 * Chooses one capture format from the list of formats a camera offers.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import java.util.List;

import org.webrtc_lmi.CameraEnumerationAndroid;

public interface ResolutionSelector {
    CameraEnumerationAndroid.CaptureFormat select(List<? extends CameraEnumerationAndroid.CaptureFormat> formats);
}
