/*
 * Remembers the last frame passed on and draws it straight onto any new non-null target, so a
 * swapped-in renderer shows an image before the next frame arrives.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import org.webrtc_lmi.VideoFrame.I420Buffer;

public class ImagePersistingRendererDecorator extends RendererDecorator {

    private I420Buffer lastI420Buffer;

    @Override
    public void renderFrame(I420Buffer frame) {
        super.renderFrame(frame);
        lastI420Buffer = frame;
    }

    @Override
    public void setTarget(BlurableImageRenderer target) {
        super.setTarget(target);
        if (null != lastI420Buffer && target != null) {
            target.renderFrame(lastI420Buffer);
        }
    }

}
