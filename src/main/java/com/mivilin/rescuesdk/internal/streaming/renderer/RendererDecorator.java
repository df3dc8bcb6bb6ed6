/*
 * Base for image-renderer decorators: frame and blur-level calls are forwarded to a target that
 * can be swapped with setTarget. Subclasses override a method and call super to keep forwarding.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import com.mivilin.rescuesdk.internal.util.NoOp;

import org.webrtc_lmi.VideoFrame;

public abstract class RendererDecorator implements BlurableImageRenderer
{
    /**
     * Calls made before setTarget go to the object NoOp.forClass returns.
     */
    private BlurableImageRenderer target = NoOp.forClass(BlurableImageRenderer.class);

    public void setTarget(BlurableImageRenderer target)
    {
        this.target = target;
    }

    @Override
    public void renderFrame(VideoFrame.I420Buffer i420)
    {
        target.renderFrame(i420);
    }

    @Override
    public void setBlurLevel(float blurLevel)
    {
        target.setBlurLevel(blurLevel);
    }

    @Override
    public float getBlurLevel()
    {
        return target.getBlurLevel();
    }
}
