/*
 * Declares the controls of one camera stream: create and destroy, start and stop with the message
 * senders and remote-control options, plus pause, background, flash, mute and freeze, the local
 * preview, and data-channel messaging. Most of these methods match StreamingSession's methods by
 * name.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import com.mivilin.rescuesdk.internal.streaming.comm.MediaMessageSender;
import com.mivilin.rescuesdk.internal.streaming.comm.RcOption;
import com.mivilin.rescuesdk.internal.streaming.comm.StreamingMessageSender;
import com.mivilin.rescuesdk.internal.streaming.renderer.BlurableImageRenderer;

import java.util.Set;

/**
 * One camera stream: the media session, the camera capture and the local preview together.
 */
public interface MediaSessionMediator {

    void setDataChannelMessageListener(DataChannelMessageListener dataChannelMessageListener);

    void create();

    void destroy();

    /**
     * The StreamingMessageSender and options match the arguments of StreamingSession.start; the
     * MediaMessageSender is passed as well.
     */
    void start(MediaMessageSender mediaMessageSender, StreamingMessageSender streamingMessageSender, Set<RcOption> options);

    void stop();

    void foreground();

    void background();

    void pause();

    void resume();

    void flashOn();

    void flashOff();

    void muteRecording();

    void unmuteRecording();

    void freeze();

    void unfreeze();

    /**
     * Takes a BlurableImageRenderer, which can show the blur used for a paused stream.
     */
    void setLocalRenderer(BlurableImageRenderer renderer);

    void startRendering();

    void stopRendering();

    /**
     * Receives incoming negotiation text for the media session.
     */
    void onNegotiationMessage(String message);

    void sendMessageOverDataChannel(String message);
}
