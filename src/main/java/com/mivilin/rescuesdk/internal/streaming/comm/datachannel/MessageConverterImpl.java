/*
 * Reads the bytes as a FlatBuffers Message by wrapping the array without copying and reading its
 * root table.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.datachannel;

import java.nio.ByteBuffer;

import rescueProtocol.Message;

public class MessageConverterImpl implements MessageConverter {

    @Override
    public Message convert(byte[] data) {
        return Message.getRootAsMessage(ByteBuffer.wrap(data));
    }
}
