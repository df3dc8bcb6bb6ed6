package com.mivilin.rescuesdk.internal.session.ws.flatbuffer;

import rescueProtocol.Message;

/**
 * Writes a protocol message as its flatbuffer bytes.
 */
public interface Serializer {
    byte[] serialize(Message message);
}
