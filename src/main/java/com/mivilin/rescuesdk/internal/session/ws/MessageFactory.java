package com.mivilin.rescuesdk.internal.session.ws;

import rescueProtocol.Message;
import rescueProtocol.Payload;

/**
 * Wraps a payload in a protocol message with the given id.
 */
public interface MessageFactory {
    Message create(long id, Payload payload);
}
