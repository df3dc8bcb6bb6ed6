package com.mivilin.rescuesdk.internal.streaming;

import android.graphics.Point;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shrinks the screen for lower qualities: HIGH keeps full size, MED three quarters, LOW and MONO
 * half. Scalers joined through alsoScale follow every quality change of this one.
 */
public class QualityBasedScaler implements Scaler {
    private final List<Scaler> followers = new CopyOnWriteArrayList<>();
    private volatile float factor = 1f;

    @Override
    public void setQuality(Quality quality) {
        switch (quality) {
            case HIGH:
                factor = 1f;
                break;
            case MED:
                factor = 0.75f;
                break;
            default:
                factor = 0.5f;
                break;
        }
        for (Scaler follower : followers) {
            follower.setQuality(quality);
        }
    }

    @Override
    public Point scaleDown(Point originalPoint) {
        return new Point(Math.round(originalPoint.x * factor), Math.round(originalPoint.y * factor));
    }

    @Override
    public int scaleUp(int originalValue) {
        return Math.round(originalValue / factor);
    }

    @Override
    public void alsoScale(Scaler otherScaler) {
        followers.add(otherScaler);
    }
}
