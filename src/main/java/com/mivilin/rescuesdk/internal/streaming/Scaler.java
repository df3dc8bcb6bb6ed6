package com.mivilin.rescuesdk.internal.streaming;

import android.graphics.Point;

/**
 * Facilitates quality downgrading.
 */
public interface Scaler {
    /**
     * Called whenever the quality of the video changes potentially effecting the scaling ratio
     */
    public void setQuality(Quality quality);

    /**
     * Scales a point down to the encoders resolution
     * @param originalPoint The point in the original resolution
     * @return The scaled down point
     */
    public Point scaleDown(Point originalPoint);

    /**
     * Scales a value up to the Android's device resolution using the same scaling factor used in scaleDown()
     * @param originalValue The value (for example width) in the encoders resolution
     * @return The scaled up width
     */
    public int scaleUp(int originalValue);

    /**
     * Will use the scaleFactor to calculate its scaling factor.
     * Usage: encoder objects can share a common scaler instance to make sure they all scale using the same factor.
     */
    public void alsoScale(Scaler otherScaler);

}
