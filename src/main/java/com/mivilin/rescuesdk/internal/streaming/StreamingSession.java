package com.mivilin.rescuesdk.internal.streaming;

import com.mivilin.rescuesdk.internal.streaming.comm.RcOption;
import com.mivilin.rescuesdk.internal.streaming.comm.StreamingMessageSender;
import com.mivilin.rescuesdk.internal.streaming.renderer.VideoBlurLevelController;

import java.util.Set;

/**
 * State of one camera stream: started, paused, in the background, frozen, flash and recording.
 * It tells the technician of each change and decides when video is sent.
 */
public interface StreamingSession {

    void start(StreamingMessageSender streamingMessageSender, Set<RcOption> options);

    void stop();

    /**
     * Pause, resume, freeze and unfreeze go through this sender when the technician takes them
     * over the data channel (the FREEZE_MEDIA_STREAM option).
     */
    void setDataChannelMessageSender(StreamingMessageSender dataChannelMessageSender);

    void pause();

    void resume();

    void foreground();

    void background();

    void freeze();

    void unfreeze();

    void flashOn();

    void flashOff();

    void muteRecording();

    void unmuteRecording();

    void setRenderer(VideoBlurLevelController renderer);

    void startRendering();

    void stopRendering();

    void onMediaSessionConnected();

    void onStreamSendingStarted();

    void onStreamSendingStopped();
}
