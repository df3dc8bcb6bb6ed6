/*
 * Builds fill and stroke paints from colour ints, after setup with the display metrics.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

import android.graphics.Paint;
import android.util.DisplayMetrics;

public interface PaintFactory {

    void setup(DisplayMetrics displayMetrics);

    Paint fillPaint(int rgbColor);

    Paint strokePaint(int rgbColor, float szFactor);
}
