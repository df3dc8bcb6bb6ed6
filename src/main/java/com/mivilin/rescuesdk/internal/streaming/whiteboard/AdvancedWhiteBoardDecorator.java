/*
 * Lets holders keep one object while the views behind it change. Segment calls such as lineTo,
 * remove, clear and the transformation overload go to the whiteboard target, and oval, rect,
 * removeDrawing and the id-and-values transform go to the drawing canvas. The two targets are
 * swapped independently.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

import com.mivilin.rescuesdk.internal.streaming.whiteboard2.DrawingCanvas;

/**
 * Forwards segment whiteboard and shape calls to targets that can be swapped at any time, so
 * holders of this object follow the view that is currently shown.
 */
public class AdvancedWhiteBoardDecorator implements AdvancedWhiteBoard, DrawingCanvas {
    /**
     * Volatile, so a swap made on one thread is seen by the next forwarded call on another. Each
     * call reads the field once, so a call already forwarding still finishes on the old target.
     */
    private volatile AdvancedWhiteBoard target;
    private volatile DrawingCanvas drawingCanvas;

    public AdvancedWhiteBoardDecorator(AdvancedWhiteBoard target, DrawingCanvas drawingCanvas) {
        this.target = target;
        this.drawingCanvas = drawingCanvas;
    }

    public void setTarget(AdvancedWhiteBoard target) {
        this.target = target;
    }

    public void setDrawingCanvas(DrawingCanvas drawingCanvas) {
        this.drawingCanvas = drawingCanvas;
    }

    @Override
    public void lineTo(int segmentId, float x, float y) {
        target.lineTo(segmentId, x, y);
    }

    @Override
    public void remove(int segmentId) {
        target.remove(segmentId);
    }

    @Override
    public void transform(WhiteBoardSegmentTransformation transformation) {
        target.transform(transformation);
    }

    @Override
    public void clear() {
        target.clear();
    }

    @Override
    public void drawOval(int ovalId, float topLeftX, float topLeftY, float bottomRightX, float bottomRightY,
                         float strokeWidth, int strokeColor, int fillColor) {
        // The id lets later removeDrawing and transform calls find this oval on the canvas.
        drawingCanvas.drawOval(ovalId, topLeftX, topLeftY, bottomRightX, bottomRightY, strokeWidth, strokeColor, fillColor);
    }

    @Override
    public void drawRect(int rectId, float topLeftX, float topLeftY, float bottomRightX, float bottomRightY,
                         float strokeWidth, int strokeColor, int fillColor) {
        drawingCanvas.drawRect(rectId, topLeftX, topLeftY, bottomRightX, bottomRightY, strokeWidth, strokeColor, fillColor);
    }

    @Override
    public void removeDrawing(int drawingId) {
        drawingCanvas.removeDrawing(drawingId);
    }

    @Override
    public void transform(int drawingId, float[] values) {
        drawingCanvas.transform(drawingId, values);
    }
}
