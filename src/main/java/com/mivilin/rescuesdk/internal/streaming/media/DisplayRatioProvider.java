package com.mivilin.rescuesdk.internal.streaming.media;

/**
 * Long side over short side of the device display.
 */
public interface DisplayRatioProvider {
    float getDisplayRatio();
}
