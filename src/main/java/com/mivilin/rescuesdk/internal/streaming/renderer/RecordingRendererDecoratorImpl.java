/*
 * Forwards GL surface and blur-mask calls to the wrapped renderer and keeps the latest call of
 * each kind, so the same state can later be replayed on another renderer. Each call is stored as
 * an Invocation object keyed by a class token, so a repeat of the same kind replaces the earlier
 * one instead of adding to it. Set and delete of the blur mask share one key, so only the last of
 * the two is kept. Frame draws are forwarded but never recorded.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RecordingRendererDecoratorImpl implements RecordingRendererDecorator {

    private final BlurableGlRenderer target;

    /**
     * A LinkedHashMap keeps first-insertion order even when a key's value is replaced. Example:
     * created, setBlur, changed, then created again replays as created (newest arguments),
     * setBlur, changed.
     */
    private HashMap<Class, Invocation> invocations = new LinkedHashMap<>();

    public RecordingRendererDecoratorImpl(BlurableGlRenderer target) {
        this.target = target;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        invocations.put(SurfaceCreatedInvocation.class, new SurfaceCreatedInvocation(gl, config));
        target.onSurfaceCreated(gl, config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        invocations.put(SurfaceChangedInvocation.class, new SurfaceChangedInvocation(gl, w, h));
        target.onSurfaceChanged(gl, w, h);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Not recorded, so a replay never draws a frame.
        target.onDrawFrame(gl);
    }

    @Override
    public void replayInvocationsOn(BlurableGlRenderer renderer) {
        // The map is not cleared, so the same state can be replayed on any number of renderers.
        for (Invocation inv : invocations.values()) {
            inv.performOn(renderer);
        }
    }

    @Override
    public void setBlurMask(float[] framingRectProp) {
        // Keyed by BlurMaskInvocation.class rather than the concrete class, so this replaces a
        // stored delete and vice versa.
        invocations.put(BlurMaskInvocation.class, new SetBlurInvocation(framingRectProp));
        target.setBlurMask(framingRectProp);
    }

    @Override
    public void deleteBlurMask() {
        invocations.put(BlurMaskInvocation.class, new DeleteBlurInvocation());
        target.deleteBlurMask();
    }

    private interface Invocation {
        void performOn(BlurableGlRenderer blurableRenderer);
    }

    /**
     * Marker type that serves only as the shared map key for set and delete blur calls.
     */
    private interface BlurMaskInvocation extends Invocation {

    }

    private class SurfaceCreatedInvocation implements Invocation {

        private final GL10 gl;
        private final EGLConfig config;

        public SurfaceCreatedInvocation(GL10 gl, EGLConfig config) {

            this.gl = gl;
            this.config = config;
        }

        @Override
        public void performOn(BlurableGlRenderer blurableRenderer) {
            blurableRenderer.onSurfaceCreated(gl, config);
        }
    }

    private class SurfaceChangedInvocation implements Invocation {
        private final GL10 gl;
        private final int w;
        private final int h;

        public SurfaceChangedInvocation(GL10 gl, int w, int h) {
            this.gl = gl;
            this.w = w;
            this.h = h;
        }

        @Override
        public void performOn(BlurableGlRenderer blurableRenderer) {
            blurableRenderer.onSurfaceChanged(gl, w, h);
        }
    }

    private class SetBlurInvocation implements BlurMaskInvocation {

        /**
         * Holds the caller's array reference without copying it, so changes the caller later makes
         * to that array show up on replay.
         */
        private float[] framingRectProp;

        public SetBlurInvocation(float[] framingRectProp) {

            this.framingRectProp = framingRectProp;
        }

        @Override
        public void performOn(BlurableGlRenderer blurableRenderer) {
            blurableRenderer.setBlurMask(framingRectProp);
        }
    }

    private class DeleteBlurInvocation implements BlurMaskInvocation {
        @Override
        public void performOn(BlurableGlRenderer blurableRenderer) {
            blurableRenderer.deleteBlurMask();
        }
    }
}
