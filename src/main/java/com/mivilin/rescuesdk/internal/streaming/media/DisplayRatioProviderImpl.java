/*
 * Computes the display's long-to-short side ratio from the context's current DisplayMetrics on
 * each call.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.inject.Inject;

public class DisplayRatioProviderImpl implements DisplayRatioProvider {
    private final Context context;

    @Inject
    public DisplayRatioProviderImpl(Context context) {
        this.context = context;
    }

    @Override
    public float getDisplayRatio() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Ordering the sides makes the result the same in either orientation: 1080x2340 and
        // 2340x1080 both give about 2.17.
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        // A zero short side yields 1 instead of dividing by zero.
        return shortSide == 0 ? 1f : (float) longSide / shortSide;
    }
}
