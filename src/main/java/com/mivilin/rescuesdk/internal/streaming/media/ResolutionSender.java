/*
 * Passes resolutions reported by the renderer to the current streaming message sender. It starts
 * with a no-op sender, so reports made before the mediator's start() are discarded. stop()
 * installs a no-op sender again.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import com.mivilin.rescuesdk.internal.streaming.comm.StreamingMessageSender;
import com.mivilin.rescuesdk.internal.streaming.renderer.ResolutionListener;
import com.mivilin.rescuesdk.internal.util.NoOp;

class ResolutionSender implements ResolutionListener {

    private StreamingMessageSender streamingMessageSender = NoOp.forClass(StreamingMessageSender.class);

    public void setStreamingMessageSender(StreamingMessageSender streamingMessageSender) {
        this.streamingMessageSender = streamingMessageSender;
    }

    @Override
    public void onNewResolution(int width, int height) {
        // A sender set to null silences reports rather than causing a failure.
        if (streamingMessageSender != null) {
            streamingMessageSender.sendResolution(width, height);
        }
    }

}
