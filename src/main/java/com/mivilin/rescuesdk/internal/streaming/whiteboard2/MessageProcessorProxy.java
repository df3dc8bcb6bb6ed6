/*
 * Forwards each data-channel text message to a MessageProcessor without changing it.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard2;

import com.mivilin.rescuesdk.internal.streaming.comm.datachannel.MessageProcessor;
import com.mivilin.rescuesdk.internal.streaming.media.DataChannelMessageListener;

public class MessageProcessorProxy implements DataChannelMessageListener {

    private MessageProcessor messageProcessor;

    public MessageProcessorProxy(MessageProcessor messageProcessor) {
        this.messageProcessor = messageProcessor;
    }

    @Override
    public void onNewMessage(String message) {
        // The processor is fixed at construction. Every message goes to that processor, one at a
        // time, in the order received.
        messageProcessor.onMessage(message);
    }

}
