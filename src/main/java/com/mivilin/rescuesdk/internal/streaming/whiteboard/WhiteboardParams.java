/*
 * Supplies the paints used for the pointer and for drawing.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

import android.graphics.Paint;

public interface WhiteboardParams {

    Paint getPointerPaint();

    Paint getDrawingPaint();
}
