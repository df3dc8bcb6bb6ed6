/*
 * Chooses a camera capture format in one pass, tracking both the smallest format by area and the
 * best format within the bound, then returns the best one or falls back to the smallest.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import com.google.inject.Inject;

import java.util.List;

import org.webrtc_lmi.CameraEnumerationAndroid;

/**
 * Picks the largest format within the bound, of those the closest to the display's shape, so the
 * view shows the most of the picture. When no format fits the bound, the smallest one is used.
 */
public class BestEffortResolutionSelector implements MaximizableResolutionSelector {
    private final DisplayRatioProvider displayRatioProvider;

    @Inject
    public BestEffortResolutionSelector(DisplayRatioProvider displayRatioProvider) {
        this.displayRatioProvider = displayRatioProvider;
    }

    @Override
    public CameraEnumerationAndroid.CaptureFormat select(List<? extends CameraEnumerationAndroid.CaptureFormat> formats) {
        // A null bound makes every format fit.
        return select(formats, null);
    }

    @Override
    public CameraEnumerationAndroid.CaptureFormat select(List<? extends CameraEnumerationAndroid.CaptureFormat> formats, Resolution maxResolution) {
        // The display ratio is read once per call and used only to break ties of equal area.
        float displayRatio = displayRatioProvider.getDisplayRatio();
        CameraEnumerationAndroid.CaptureFormat best = null;
        CameraEnumerationAndroid.CaptureFormat smallest = null;
        for (CameraEnumerationAndroid.CaptureFormat format : formats) {
            // With a strict comparison, the first of several equally small formats is kept.
            if (smallest == null || area(format) < area(smallest)) {
                smallest = format;
            }
            // Both sides are compared as given, so orientation matters: 1280x720 does not fit a
            // 720x1280 bound.
            boolean fits = maxResolution == null
                    || (format.width <= maxResolution.getWidth() && format.height <= maxResolution.getHeight());
            if (fits && (best == null || isBetter(format, best, displayRatio))) {
                best = format;
            }
        }
        // An empty list leaves both null, so null is returned.
        return best != null ? best : smallest;
    }

    private static boolean isBetter(CameraEnumerationAndroid.CaptureFormat candidate,
                                    CameraEnumerationAndroid.CaptureFormat current, float displayRatio) {
        // Example with display ratio 2.0: 1280x720 and 960x960 both cover 921600 pixels; their
        // distances are about 0.22 and 1.0, so 1280x720 wins. On equal distance the current format
        // stays.
        if (area(candidate) != area(current)) {
            return area(candidate) > area(current);
        }
        return ratioDistance(candidate, displayRatio) < ratioDistance(current, displayRatio);
    }

    private static long area(CameraEnumerationAndroid.CaptureFormat format) {
        // The widening cast keeps the product from overflowing int.
        return (long) format.width * format.height;
    }

    private static float ratioDistance(CameraEnumerationAndroid.CaptureFormat format, float displayRatio) {
        // Long side over short side makes the ratio the same for either orientation.
        float ratio = (float) Math.max(format.width, format.height) / Math.min(format.width, format.height);
        return Math.abs(ratio - displayRatio);
    }
}
