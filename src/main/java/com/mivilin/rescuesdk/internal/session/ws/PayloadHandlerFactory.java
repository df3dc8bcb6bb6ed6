package com.mivilin.rescuesdk.internal.session.ws;

import rescueProtocol.Message;
import rescueProtocol.Payload;

/**
 * Creates the visitor that handles the payload of one received message.
 */
public interface PayloadHandlerFactory {
    Payload.Visitor create(Message message);
}
