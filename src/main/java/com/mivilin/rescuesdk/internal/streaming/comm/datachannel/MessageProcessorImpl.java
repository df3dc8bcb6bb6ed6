/*
 * Decodes an incoming text message into bytes, parses those bytes as a Message, then offers its
 * payload to a visitor from each injected handler factory.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.datachannel;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.internal.session.ws.PayloadHandlerFactory;

import java.util.Set;

import rescueProtocol.Message;

public class MessageProcessorImpl implements MessageProcessor {

    private final Set<PayloadHandlerFactory> payloadHandlers;
    private final BinaryConverter binaryConverter;
    private final MessageConverter messageConverter;

    @Inject
    public MessageProcessorImpl(BinaryConverter binaryConverter, MessageConverter messageConverter, Set<PayloadHandlerFactory> payloadHandlers) {
        this.binaryConverter = binaryConverter;
        this.messageConverter = messageConverter;
        this.payloadHandlers = payloadHandlers;
    }

    @Override
    public void onMessage(String message) {
        byte[] decodedMessage = binaryConverter.convert(message);
        Message fbMessage = messageConverter.convert(decodedMessage);

        // Each factory creates a fresh visitor for this message, in the set's iteration order; an
        // empty set means the message is parsed and then dropped.
        for (PayloadHandlerFactory payloadHandlerFactory : payloadHandlers) {
            fbMessage.acceptPayloadVisitor(payloadHandlerFactory.create(fbMessage));
        }
    }

}
