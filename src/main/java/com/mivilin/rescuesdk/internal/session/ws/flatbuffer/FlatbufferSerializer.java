package com.mivilin.rescuesdk.internal.session.ws.flatbuffer;

import java.nio.ByteBuffer;
import java.util.Arrays;

import rescueProtocol.Message;

/**
 * A message's bytes are the flatbuffer it was read from or built in.
 */
public class FlatbufferSerializer implements Serializer {
    @Override
    public byte[] serialize(Message message) {
        ByteBuffer buffer = message.getByteBuffer();
        return Arrays.copyOfRange(buffer.array(), buffer.arrayOffset(), buffer.arrayOffset() + buffer.limit());
    }
}
