/*
 * Picks the largest camera capture format that does not exceed 640x480. Formats are compared by
 * width first and by height only when widths tie. The input list is sorted in place in descending
 * order and scanned for the first format at or below VGA. If none qualifies, the smallest format
 * is returned, and an empty list gives null.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.webrtc_lmi.CameraEnumerationAndroid;

public class VgaResolutionSelector implements ResolutionSelector {
    private static final CameraEnumerationAndroid.CaptureFormat vgaResolution =
            new CameraEnumerationAndroid.CaptureFormat(640, 480, 18, 30);


    /**
     * Frame rate is ignored. Example: 720x240 ranks above 640x480 because width decides first,
     * while 640x360 ranks below it on the height tie-break.
     */
    private static final Comparator<CameraEnumerationAndroid.CaptureFormat> resolutionComparator = (lhs, rhs) ->
            lhs.width == rhs.width ? (lhs.height == rhs.height ? 0 : (lhs.height >= rhs.height ? 1 : -1)) : (lhs.width >= rhs.width ? 1 : -1);

    @Override
    public CameraEnumerationAndroid.CaptureFormat select(List<? extends CameraEnumerationAndroid.CaptureFormat> sortedCaptureFormats) {
        Collections.sort(sortedCaptureFormats, Collections.reverseOrder(resolutionComparator));
        CameraEnumerationAndroid.CaptureFormat result = null;

        for(CameraEnumerationAndroid.CaptureFormat captureFormat : sortedCaptureFormats) {
            if (resolutionComparator.compare(captureFormat, vgaResolution) <= 0) {
                result = captureFormat;
                break;
            }
        }

        // Fallback when every format is larger than VGA: e.g. with 1920x1080 and 1280x720, the
        // last entry after the descending sort, 1280x720, is returned.
        result = result != null ? result : (sortedCaptureFormats.size() == 0 ? null : sortedCaptureFormats.get(sortedCaptureFormats.size() - 1));
        return result;
    }
}
