package com.mivilin.rescuesdk.internal.ext;

import com.google.inject.Provider;
import com.mivilin.rescuesdk.internal.streaming.whiteboard2.Whiteboard2;
import com.mivilin.rescuesdk.internal.streaming.whiteboard2.Whiteboard2Impl;
import com.mivilin.rescuesdk.internal.streaming.whiteboard2.Whiteboard2Shape;

/**
 * Draws on the camera extension's drawing canvas, looked up at each call, so drawings go to the
 * view that is rendering then.
 */
public class LazyWhiteboard2Impl implements Whiteboard2 {
    private final Provider<CameraStreamingExtensionInternal> internalProvider;

    public LazyWhiteboard2Impl(Provider<CameraStreamingExtensionInternal> internalProvider) {
        this.internalProvider = internalProvider;
    }

    private Whiteboard2 target() {
        return new Whiteboard2Impl(internalProvider.get().getDrawingCanvas());
    }

    @Override
    public void draw(Whiteboard2Shape[] shapes) {
        target().draw(shapes);
    }

    @Override
    public void removeDrawing(int[] drawingIds) {
        target().removeDrawing(drawingIds);
    }

    @Override
    public void transform(int[] drawingIds, float[][] initialValues) {
        target().transform(drawingIds, initialValues);
    }
}
