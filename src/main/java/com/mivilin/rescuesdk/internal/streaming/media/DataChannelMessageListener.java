package com.mivilin.rescuesdk.internal.streaming.media;

/**
 * Receives the text messages the technician sends over the media session's data channel.
 */
public interface DataChannelMessageListener {
    void onNewMessage(String message);
}
