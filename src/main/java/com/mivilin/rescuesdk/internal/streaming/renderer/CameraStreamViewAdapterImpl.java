/*
 * Binds to a camera stream view's whiteboard and GL surface children, found by id, and builds its
 * renderer: a blur renderer on the surface view, wrapped in a resolution reporter. Each reported
 * frame size is pushed to the scaler of both child views. stopRendering swaps the surface's
 * drawing to ClearRenderer.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import com.annimon.stream.Stream;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mivilin.rescuesdk.api.ext.CameraStreamView;
import com.mivilin.rescuesdk.ext.remotecameraview.R;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.AdvancedWhiteBoardAndDrawingCanvasView;
import com.mivilin.rescuesdk.internal.streaming.whiteboard2.DrawingCanvas;
import com.mivilin.rescuesdk.internal.utils.Scalable;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public class CameraStreamViewAdapterImpl implements CameraStreamViewAdapter {

    private BlurableImageRenderer renderer;

    /**
     * Weak references: the adapter does not keep the views alive, so getters and callbacks must
     * cope with a null referent.
     */
    private final WeakReference<AdvancedWhiteBoardAndDrawingCanvasView> whiteBoardCanvas;
    private final WeakReference<CustomGLSurfaceView> glSurfaceView;

    @Inject
    public CameraStreamViewAdapterImpl(@Assisted CameraStreamView cameraStreamView) {
        final AdvancedWhiteBoardAndDrawingCanvasView whiteboardCanvas = (AdvancedWhiteBoardAndDrawingCanvasView) cameraStreamView.findViewById(R.id.vsv_whiteboard_view);
        whiteBoardCanvas = new WeakReference<>(whiteboardCanvas);
        final CustomGLSurfaceView customGLSurfaceView = (CustomGLSurfaceView) cameraStreamView.findViewById(R.id.vsv_camera_view);
        glSurfaceView = new WeakReference<>(customGLSurfaceView);

        final ResolutionReporterRendererDecorator resolutionReporterDecorator = new ResolutionReporterRendererDecorator();
        final BlurVideoRendererGui renderer = new BlurVideoRendererGui(customGLSurfaceView);
        final BlurableImageRenderer videoRenderer = renderer.createRenderer();
        resolutionReporterDecorator.setTarget(videoRenderer);
        resolutionReporterDecorator.setResolutionListener(this::onNewResolution);
        // Callers get the decorator, so frames pass through it and report their resolution before
        // reaching the blur renderer.
        this.renderer = resolutionReporterDecorator;
    }

    public void stopRendering() {
        final CustomGLSurfaceView view = glSurfaceView.get();
        if (null != view) {
            view.setRenderer(new ClearRenderer());
        }
    }

    @Override
    public BlurableImageRenderer getRenderer() {
        return renderer;
    }

    @Override
    public AdvancedWhiteBoardAndDrawingCanvasView getWhiteboard() {
        return whiteBoardCanvas.get();
    }

    @Override
    public DrawingCanvas getDrawingCanvas() {
        // Same view object as getWhiteboard; null once collected.
        return whiteBoardCanvas.get();
    }

    private void onNewResolution(int width, int height) {
        // Nulls are dropped, so if only the surface view is still alive, only its scaler receives,
        // for example, setFrameSize(1280, 720).
        Stream.of(Arrays.asList(whiteBoardCanvas, glSurfaceView))
              .map(Reference::get)
              .withoutNulls()
              .map(Scalable::scaler)
              .forEach(scaler -> scaler.setFrameSize(width, height));
    }

}
