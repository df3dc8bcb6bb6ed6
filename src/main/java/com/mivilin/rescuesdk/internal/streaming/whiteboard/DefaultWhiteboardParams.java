/*
 * Supplies the default whiteboard paints: red, anti-aliased and dithered, filled and stroked with
 * round caps and joins. Widths are given in dp and converted to pixels with the screen density, 20
 * dp for the partly transparent pointer and 4 dp for drawn lines.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

public class DefaultWhiteboardParams implements WhiteboardParams {

    /**
     * Alpha on the 0 to 255 scale, so the pointer is mostly opaque.
     */
    static final int POINTER_ALPHA = 200;
    static final float POINTER_WIDTH_IN_DIP = 20f;
    static final float LINE_WIDTH_IN_DIP = 4f;
    private float pointerWidth;
    private float lineWidth;

    public DefaultWhiteboardParams(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        pointerWidth = POINTER_WIDTH_IN_DIP * density;
        lineWidth = LINE_WIDTH_IN_DIP * density;
    }

    @Override
    public Paint getPointerPaint() {
        // Each call builds a new Paint, so a caller may change it without affecting paints handed
        // out earlier.
        Paint pointerPaint = createPaint(pointerWidth);
        pointerPaint.setAlpha(POINTER_ALPHA);

        return pointerPaint;
    }

    @Override
    public Paint getDrawingPaint() {
        return createPaint(lineWidth);
    }

    private Paint createPaint(float width) {
        Paint drawingPaint = new Paint();
        drawingPaint.setColor(Color.RED);
        drawingPaint.setStrokeWidth(width);
        drawingPaint.setAntiAlias(true);
        drawingPaint.setDither(true);
        drawingPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        drawingPaint.setStrokeCap(Paint.Cap.ROUND);
        drawingPaint.setStrokeJoin(Paint.Join.ROUND);

        return drawingPaint;
    }
}
