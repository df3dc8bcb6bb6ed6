/*
 * Creates and disposes WhiteboardCanvas views inside a given parent layout.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

import android.view.ViewGroup;

public interface WhiteboardCanvasProvider {

    WhiteboardCanvas createCanvas(ViewGroup drawingLayerParent);

    void destroyCanvas(WhiteboardCanvas whiteboardCanvas);
}
