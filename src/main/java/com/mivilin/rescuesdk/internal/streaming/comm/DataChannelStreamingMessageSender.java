/*
 * Sends four stream-state notifications over the media session's data channel. Each override asks
 * StreamingMessageFactory for an encoded string and hands it to MediaSessionMediator. Anything not
 * overridden keeps the behaviour of NoOpStreamingMessageSender. Instances come from the
 * assisted-inject Factory: the mediator is supplied per call, while Guice injects the message
 * factory.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mivilin.rescuesdk.internal.streaming.media.MediaSessionMediator;
import com.mivilin.rescuesdk.internal.streaming.media.NoOpStreamingMessageSender;

public class DataChannelStreamingMessageSender extends NoOpStreamingMessageSender {

    private final MediaSessionMediator mediaSessionMediator;
    private final StreamingMessageFactory messageFactory;

    @Inject
    public DataChannelStreamingMessageSender(@Assisted MediaSessionMediator mediaSessionMediator,
                                             StreamingMessageFactory messageFactory) {
        this.mediaSessionMediator = mediaSessionMediator;
        this.messageFactory = messageFactory;
    }

    @Override
    public void sendPaused() {
        mediaSessionMediator.sendMessageOverDataChannel(messageFactory.pausedMessage());
    }

    @Override
    public void sendResumed() {
        mediaSessionMediator.sendMessageOverDataChannel(messageFactory.resumedMessage());
    }

    @Override
    public void sendUnfrozenMessage() {
        mediaSessionMediator.sendMessageOverDataChannel(messageFactory.unfrozenMessage());
    }

    @Override
    public void sendFrozenMessage() {
        mediaSessionMediator.sendMessageOverDataChannel(messageFactory.frozenMessage());
    }

    public interface Factory {
        StreamingMessageSender create(MediaSessionMediator mediaSessionMediator);
    }
}
