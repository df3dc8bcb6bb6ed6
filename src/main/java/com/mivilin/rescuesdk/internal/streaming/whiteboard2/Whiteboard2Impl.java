/*
 * Sends each batch operation to the DrawingCanvas one element at a time, in array order. An empty
 * array makes no calls.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard2;

public class Whiteboard2Impl implements Whiteboard2 {
    private final DrawingCanvas canvas;

    public Whiteboard2Impl(DrawingCanvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void draw(Whiteboard2Shape[] shapes) {
        for (Whiteboard2Shape shape : shapes) {
            shape.draw(canvas);
        }
    }

    @Override
    public void removeDrawing(int[] drawingIds) {
        for (int i = 0; i < drawingIds.length; i++) {
            canvas.removeDrawing(drawingIds[i]);
        }
    }

    @Override
    public void transform(int[] drawingIds, float[][] initialValues) {
        for (int i = 0; i < drawingIds.length; i++) {
            // Pairs the two arrays by index, so initialValues needs at least as many rows as
            // drawingIds. Fewer rows throw ArrayIndexOutOfBoundsException partway through the
            // batch.
            canvas.transform(drawingIds[i], initialValues[i]);
        }
    }
}
