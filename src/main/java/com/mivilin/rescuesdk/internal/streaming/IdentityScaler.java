/*
 * No-op Scaler: quality changes and followers are ignored, scaleDown returns a copy of the point
 * and scaleUp the value unchanged.
 */
package com.mivilin.rescuesdk.internal.streaming;

import android.graphics.Point;

/**
 * Leaves every size as it is.
 */
public class IdentityScaler implements Scaler {
    @Override
    public void setQuality(Quality quality) {
    }

    @Override
    public Point scaleDown(Point originalPoint) {
        return new Point(originalPoint);
    }

    @Override
    public int scaleUp(int originalValue) {
        return originalValue;
    }

    @Override
    public void alsoScale(Scaler otherScaler) {
    }
}
