/*
 * Gives access to the renderer, whiteboard and drawing canvas belonging to one camera stream view;
 * Factory builds an adapter for a given view.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import com.mivilin.rescuesdk.api.ext.CameraStreamView;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.AdvancedWhiteBoard;
import com.mivilin.rescuesdk.internal.streaming.whiteboard2.DrawingCanvas;

public interface CameraStreamViewAdapter {

    BlurableImageRenderer getRenderer();

    AdvancedWhiteBoard getWhiteboard();

    DrawingCanvas getDrawingCanvas();

    interface Factory {
        CameraStreamViewAdapter create(CameraStreamView view);
    }

}
