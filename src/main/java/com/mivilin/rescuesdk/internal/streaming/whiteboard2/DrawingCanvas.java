/*
 * Target that shapes draw into, with each drawing addressed by its id for later removal or
 * transformation.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard2;

public interface DrawingCanvas {
    /**
     * Receives a shape's bounding box, stroke width and colors exactly as the shape stores them.
     */
    void drawOval(
            final int ovalId,
            float topLeftX,
            float topLeftY,
            float bottomRightX,
            float bottomRightY,
            float strokeWidth,
            int strokeColor,
            int fillColor
    );

    void drawRect(
            final int rectId,
            float topLeftX,
            float topLeftY,
            float bottomRightX,
            float bottomRightY,
            float strokeWidth,
            int strokeColor,
            int fillColor
    );

    void removeDrawing(int drawingId);

    void transform(int drawingId, float[] values);
}
