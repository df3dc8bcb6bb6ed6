/*
 * Makes Android paints for the whiteboard. Stroke widths are multiplied by the display density
 * from setup, and fill paints are not.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

import android.graphics.Paint;
import android.util.DisplayMetrics;

/**
 * Anti-aliased paints; a stroke's size factor is in density-independent pixels.
 */
public class PaintFactoryImpl implements PaintFactory {
    /**
     * Stays 1 until setup runs, so earlier strokes are szFactor raw pixels wide.
     */
    private float density = 1f;

    @Override
    public void setup(DisplayMetrics displayMetrics) {
        density = displayMetrics.density;
    }

    @Override
    public Paint fillPaint(int rgbColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(rgbColor);
        return paint;
    }

    @Override
    public Paint strokePaint(int rgbColor, float szFactor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(rgbColor);
        // For example, szFactor 2 at density 3 gives a 6-pixel stroke.
        paint.setStrokeWidth(szFactor * density);
        return paint;
    }
}
