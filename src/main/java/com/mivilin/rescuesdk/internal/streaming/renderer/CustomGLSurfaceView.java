/*
 * GLSurfaceView whose real renderer is a ReplayingRendererDecorator installed once at
 * construction; later setRenderer calls only retarget that decorator. Retargeting and blur mask
 * changes are posted with queueEvent, so they run on the GL thread in call order. Size changes are
 * forwarded to a replaceable ViewScaler.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.mivilin.rescuesdk.internal.utils.Scalable;
import com.mivilin.rescuesdk.internal.utils.ViewScaler;

public class CustomGLSurfaceView extends GLSurfaceView implements Scalable {

    private ReplayingRendererDecorator renderer = new ReplayingRendererDecorator(new ClearRenderer());

    private ViewScaler scaler = ViewScaler.forClass(CustomGLSurfaceView.this);

    public CustomGLSurfaceView(Context context) {
        super(context);
        init();
    }

    public CustomGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // GLSurfaceView requires the client version to be set before the renderer, so this order
        // must stay.
        setEGLContextClientVersion(2);
        // super bypasses this class's override, which would only queue a retarget.
        super.setRenderer(renderer);
        setPreserveEGLContextOnPause(true);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void setBlurMask(final float[] discreteLevels) {
        queueEvent(() -> renderer.setBlurMask(discreteLevels));
    }

    @Override
    public void setRenderer(Renderer renderer) {
        if (renderer instanceof BlurableGlRenderer) {
            queueEvent(() -> this.renderer.setTarget((BlurableGlRenderer) renderer));
        } else {
            // Any renderer that is not a BlurableGlRenderer, including null, is rejected at once.
            throw new RuntimeException("Must set an instance of " + BlurableGlRenderer.class.getSimpleName());
        }
    }

    public void deleteBlurMask() {
        queueEvent(renderer::deleteBlurMask);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scaler.onViewSizeChanged();
    }

    @Override
    public ViewScaler scaler() {
        return scaler;
    }

    /**
     * Replaces this view's scaler.
     *
     * @param scaler the viewScaler to set
     */
    void scaler(ViewScaler scaler) {
        this.scaler = scaler;
    }

}
