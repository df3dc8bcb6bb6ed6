/*
 * Draws, removes or transforms whiteboard shapes in batches by id.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard2;

public interface Whiteboard2 {
    void draw(Whiteboard2Shape[] shapes);

    void removeDrawing(int[] drawingIds);

    void transform(int[] drawingIds, float[][] initialValues);
}
