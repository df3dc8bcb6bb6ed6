/*
 * Shape with an id and bounding box that draws itself onto a DrawingCanvas.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard2;

import android.graphics.RectF;

public interface Whiteboard2Shape {
    int id();

    void draw(DrawingCanvas canvas);

    RectF bounds();
}
