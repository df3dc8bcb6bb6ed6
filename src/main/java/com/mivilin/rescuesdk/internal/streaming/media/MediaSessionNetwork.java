/*
 * Relays signaling text between the app's message channel and the media library's Network
 * interface. Incoming messages are handed to the library's NetworkListener on mediaLibExecutor.
 * Outgoing messages go to whichever MediaMessageSender was last set, and the mediator swaps that
 * sender in start() and stop(). Messages that arrive before a listener is set are logged as errors
 * and dropped.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import com.mivilin.mediaclientlibjava.Network;
import com.mivilin.mediaclientlibjava.NetworkListener;
import com.mivilin.rescuesdk.internal.streaming.comm.MediaMessageForwarder;
import com.mivilin.rescuesdk.internal.streaming.comm.MediaMessageSender;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaSessionNetwork implements Network, MediaMessageForwarder {
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    private MediaMessageSender mediaMessageSender;
    private NetworkListener net;
    private Executor mediaLibExecutor;

    /**
     * @param mediaLibExecutor The executor to use for providing incoming messages to the MediaClient Library.
     */
    public MediaSessionNetwork(Executor mediaLibExecutor) {
        this.mediaLibExecutor = mediaLibExecutor;
    }

    @Override
    public void setMediaMessageSender(MediaMessageSender mediaMessageSender) {
        this.mediaMessageSender = mediaMessageSender;
    }

    @Override
    public void onMediaMessageReceived(String message) {
        if (net != null) {
            logger.trace("INetwork: OnMediaMessage: " + message);
            // The lambda reads the net field when the executor runs it, not when the message is
            // queued.
            mediaLibExecutor.execute(() -> net.onMediaMessage(message));
        } else {
            logger.error("INetwork: INetworkListener is null!");
        }
    }

    @Override
    public void sendMediaMessage(String message) {
        logger.trace("INetwork: SendMediaMessage: " + message);
        // A sender must have been set before the library sends. Nothing here checks for null.
        mediaMessageSender.sendMediaMessage(message);
    }

    @Override
    public void setNetworkListener(NetworkListener net) {
        this.net = net;
    }
}
