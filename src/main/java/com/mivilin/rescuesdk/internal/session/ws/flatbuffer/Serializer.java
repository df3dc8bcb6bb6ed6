package com.mivilin.rescuesdk.internal.session.ws.flatbuffer;

import com.google.inject.ImplementedBy;

import rescueProtocol.Message;

/**
 * Writes a protocol message as its flatbuffer bytes.
 */
@ImplementedBy(FlatbufferSerializer.class)
public interface Serializer {
    byte[] serialize(Message message);
}
