/*
 * Default MessageFactory: hands the id and payload straight to the protocol's Message.create.
 */
package com.mivilin.rescuesdk.internal.session.ws;

import rescueProtocol.Message;
import rescueProtocol.Payload;

public class FlatbufferMessageFactory implements MessageFactory {
    @Override
    public Message create(long id, Payload payload) {
        return Message.create(id, payload);
    }
}
