/*
 * Adapter for use when there is no real view. Each getter logs a warning on every call and returns
 * the object NoOp.forClass gives for the requested interface.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import com.mivilin.rescuesdk.internal.streaming.whiteboard.AdvancedWhiteBoard;
import com.mivilin.rescuesdk.internal.streaming.whiteboard2.DrawingCanvas;
import com.mivilin.rescuesdk.internal.util.NoOp;
import com.mivilin.rescuesdk.internal.util.log.ExternalLoggerFactory;

import org.slf4j.Logger;

public class LoggingCameraStreamAdapter implements CameraStreamViewAdapter {

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    Logger logger = ExternalLoggerFactory.getLogger(getClass());

    @Override
    public BlurableImageRenderer getRenderer() {
        logger.warn("Access detected to renderer without actual view. Local rendering disabled.");
        return NoOp.forClass(BlurableImageRenderer.class);
    }

    @Override
    public AdvancedWhiteBoard getWhiteboard() {
        logger.warn("Access detected to whiteboard without actual view. Whiteboard disabled.");
        return NoOp.forClass(AdvancedWhiteBoard.class);
    }

    @Override
    public DrawingCanvas getDrawingCanvas() {
        logger.warn("Access detected to whiteboard without actual view. Whiteboard disabled.");
        return NoOp.forClass(DrawingCanvas.class);
    }
}
