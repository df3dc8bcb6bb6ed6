/*
 * Every call first goes to the recorder, which forwards it to the renderer given to the
 * constructor and remembers the surface and blur state. Once setTarget supplies a second renderer,
 * each later call is also forwarded to it. setTarget first replays the recorded state onto the new
 * renderer, so it starts with the current surface and blur mask before live calls reach it.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records all the calls on the decorated receiver.
 * If setTarget method called, it replays all previous calls on the new target.
 * Furthermore, all the method calls after the setTarget, delegated to the new target.
 */
public class ReplayingRendererDecorator implements BlurableGlRenderer {
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    private BlurableGlRenderer target;
    /**
     * Wraps the constructor's renderer, which keeps receiving every call even after a target is
     * set.
     */
    private RecordingRendererDecorator recorder;

    public ReplayingRendererDecorator(BlurableGlRenderer renderer) {
        recorder = new RecordingRendererDecoratorImpl(renderer);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        recorder.onSurfaceCreated(gl, config);
        // Until setTarget runs, only the recorder's renderer gets the call.
        if (target != null) {
            target.onSurfaceCreated(gl, config);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        recorder.onSurfaceChanged(gl, width, height);
        if (target != null) {
            target.onSurfaceChanged(gl, width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        recorder.onDrawFrame(gl);
        if (target != null) {
            target.onDrawFrame(gl);
        }
    }

    public void setTarget(BlurableGlRenderer target) {

        // A null argument is ignored and leaves any earlier target in place.
        if (target == null) {
            return;
        }

        EGL10 egl = (EGL10) EGLContext.getEGL();
        // Only logs at debug level when no EGL context is current on this thread; execution
        // continues either way.
        if (egl.eglGetCurrentContext().equals(EGL10.EGL_NO_CONTEXT)) {
            logger.debug("This method must be called from the GLThread!");
        }
        // Replay comes before the assignment, so recorded state reaches the new target ahead of
        // any live call. A later setTarget replaces the old target, which then stops receiving
        // calls.
        recorder.replayInvocationsOn(target);
        this.target = target;
    }

    @Override
    public void setBlurMask(float[] framingRectProp) {
        recorder.setBlurMask(framingRectProp);
        if (target != null) {
            target.setBlurMask(framingRectProp);
        }
    }

    @Override
    public void deleteBlurMask() {
        recorder.deleteBlurMask();
        if (target != null) {
            target.deleteBlurMask();
        }
    }

}
