/*
 * Pairs a callback for incoming media message strings with a settable MediaMessageSender.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

public interface MediaMessageForwarder {

    void setMediaMessageSender(MediaMessageSender messageSender);

    void onMediaMessageReceived(String message);
}
