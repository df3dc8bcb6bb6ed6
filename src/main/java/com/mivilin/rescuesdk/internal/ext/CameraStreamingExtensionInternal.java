/*
 * Holds the current rendering target for the camera stream and the lazily created media session
 * mediator. One whiteboard decorator is handed out through getWhiteboard and getDrawingCanvas, and
 * startRendering and stopRendering swap what it delegates to, so anyone holding that object
 * follows the current view. startRendering attaches a view and has the mediator render into it;
 * stopRendering restores placeholders, stops the mediator if it exists and releases the holder.
 */
package com.mivilin.rescuesdk.internal.ext;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.internal.streaming.media.LazyObjectHolder;
import com.mivilin.rescuesdk.internal.streaming.media.MediaSessionMediator;
import com.mivilin.rescuesdk.internal.streaming.renderer.CameraStreamViewAdapter;
import com.mivilin.rescuesdk.internal.streaming.renderer.LoggingCameraStreamAdapter;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.AdvancedWhiteBoard;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.AdvancedWhiteBoardDecorator;
import com.mivilin.rescuesdk.internal.streaming.whiteboard2.DrawingCanvas;
import com.mivilin.rescuesdk.internal.util.NoOp;

public class CameraStreamingExtensionInternal {

    private LazyObjectHolder<MediaSessionMediator> mediaSessionMediatorHolder;

    private CameraStreamViewAdapter cameraStreamViewAdapter;
    private AdvancedWhiteBoardDecorator advancedWhiteBoardDecorator;

    @Inject
    public CameraStreamingExtensionInternal(LazyObjectHolder<MediaSessionMediator> mediaSessionMediatorHolder) {
        this.mediaSessionMediatorHolder = mediaSessionMediatorHolder;

        // Until startRendering runs, a logging adapter and a decorator over no-op whiteboard and
        // canvas objects stand in, so calls made before a view is attached still have a target.
        cameraStreamViewAdapter = new LoggingCameraStreamAdapter();

        NoOp noOp = NoOp.forClasses(AdvancedWhiteBoard.class, DrawingCanvas.class);
        advancedWhiteBoardDecorator = new AdvancedWhiteBoardDecorator(
                noOp.as(AdvancedWhiteBoard.class),
                noOp.as(DrawingCanvas.class)
        );
    }

    public void startRendering(CameraStreamViewAdapter cameraStreamViewAdapter) {
        this.cameraStreamViewAdapter = cameraStreamViewAdapter;

        advancedWhiteBoardDecorator.setTarget(cameraStreamViewAdapter.getWhiteboard());
        advancedWhiteBoardDecorator.setDrawingCanvas(cameraStreamViewAdapter.getDrawingCanvas());

        // The callback may run after obtain returns; it reads the adapter field at that moment, so
        // the renderer comes from whichever adapter is current then.
        mediaSessionMediatorHolder.obtain(mediator -> {
            if (cameraStreamViewAdapter != null) {
                mediator.setLocalRenderer(this.cameraStreamViewAdapter.getRenderer());
                mediator.startRendering();
            }
        });
    }

    public void stopRendering() {
        cameraStreamViewAdapter = new LoggingCameraStreamAdapter();

        NoOp noOp = NoOp.forClasses(AdvancedWhiteBoard.class, DrawingCanvas.class);
        advancedWhiteBoardDecorator.setTarget(noOp.as(AdvancedWhiteBoard.class));
        advancedWhiteBoardDecorator.setDrawingCanvas(noOp.as(DrawingCanvas.class));

        // The mediator is told to stop before the holder is released.
        mediaSessionMediatorHolder.runIfExists(MediaSessionMediator::stopRendering);

        mediaSessionMediatorHolder.release();
    }

    public void flashOn() {
        // These use runIfExists rather than obtain as startRendering does, so flash calls reach
        // only a mediator that already exists.
        mediaSessionMediatorHolder.runIfExists(MediaSessionMediator::flashOn);
    }

    public void flashOff() {
        mediaSessionMediatorHolder.runIfExists(MediaSessionMediator::flashOff);
    }

    public LazyObjectHolder<MediaSessionMediator> getMediaSessionMediatorHolder() {
        return mediaSessionMediatorHolder;
    }

    /**
     * Both getters return the same decorator object; only its targets change on start and stop.
     */
    public AdvancedWhiteBoard getWhiteboard() {
        return advancedWhiteBoardDecorator;
    }

    public DrawingCanvas getDrawingCanvas() {
        return advancedWhiteBoardDecorator;
    }
}
