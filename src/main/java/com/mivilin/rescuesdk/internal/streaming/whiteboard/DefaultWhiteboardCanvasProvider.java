/*
 * Creates a WhiteboardCanvas with the default params, sizes it to the parent's current measured
 * size, adds it to that parent, and later detaches it from whichever parent holds it.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

import android.view.ViewGroup;

public class DefaultWhiteboardCanvasProvider implements WhiteboardCanvasProvider {

    @Override
    public WhiteboardCanvas createCanvas(ViewGroup parent) {
        WhiteboardParams whiteboardParams = new DefaultWhiteboardParams(parent.getContext());
        WhiteboardCanvas canvas = new WhiteboardCanvas(parent.getContext(), whiteboardParams);
        // The size is fixed at creation; a parent that has not been measured yet gives a
        // zero-sized canvas.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(parent.getMeasuredWidth(), parent.getMeasuredHeight());
        parent.addView(canvas, layoutParams);
        return canvas;
    }

    @Override
    public void destroyCanvas(WhiteboardCanvas canvas) {
        ViewGroup parent = (ViewGroup) canvas.getParent();
        parent.removeView(canvas);
    }
}
