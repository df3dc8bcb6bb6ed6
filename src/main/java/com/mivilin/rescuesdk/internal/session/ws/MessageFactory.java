package com.mivilin.rescuesdk.internal.session.ws;

import com.google.inject.ImplementedBy;

import rescueProtocol.Message;
import rescueProtocol.Payload;

/**
 * Wraps a payload in a protocol message with the given id.
 */
@ImplementedBy(FlatbufferMessageFactory.class)
public interface MessageFactory {
    Message create(long id, Payload payload);
}
