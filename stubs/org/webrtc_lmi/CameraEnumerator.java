// Stand-in for the vendored WebRTC fork's camera enumerator (org.webrtc_lmi): lists devices and
// their formats and opens a capturer on one of them.
package org.webrtc_lmi;

import java.util.List;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isBackFacing(String deviceName);

    List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName);

    VideoCapturer createCapturer(String deviceName);
}
