/*
 * Watches the size of incoming frames and reports each change to a listener, while still
 * forwarding every frame to the target through the base class. width and height start at 0, so the
 * first frame of non-zero size counts as a change.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc_lmi.VideoFrame;

public class ResolutionReporterRendererDecorator extends RendererDecorator {
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    private ResolutionListener resolutionListener;
    private int width;
    private int height;

    @Override
    public void renderFrame(VideoFrame.I420Buffer i420) {
        // Example: after 1280x720, a 720x1280 frame updates the fields and reports once; further
        // 720x1280 frames report nothing.
        if (i420.getWidth() != width || i420.getHeight() != height) {
            width = i420.getWidth();
            height = i420.getHeight();
            logger.info("Resolution changed: {}*{}", width, height);
            sendResolution();
        }
        super.renderFrame(i420);
    }

    /**
     * With no listener the change is only logged; it is not queued, and it is sent again only when
     * setResolutionListener is called.
     */
    private void sendResolution() {
        if (resolutionListener != null) {
            resolutionListener.onNewResolution(width, height);
            logger.info("Resolution sent: {}*{}", width, height);
        } else {
            logger.warn("Resolution sending failed: {}*{}", width, height);
        }
    }

    public void setResolutionListener(ResolutionListener resolutionListener) {
        this.resolutionListener = resolutionListener;
        // Sends the last seen size at once, which is 0x0 if no frame has arrived yet; passing null
        // just logs a warning.
        sendResolution();
    }
}
