package com.mivilin.rescuesdk.internal.comm;

import com.mivilin.rescuesdk.internal.util.EndianUtils;

import java.nio.charset.StandardCharsets;

/**
 * Reads the packet that starts at offset in the buffer, in the layout {@link PacketBuilder}
 * writes; payload reads advance from the end of the header.
 */
public class PacketReader {
    private final byte[] buffer;
    private final int offset;
    private int position;

    public PacketReader(byte[] buffer, int offset) {
        this.buffer = buffer;
        this.offset = offset;
        this.position = offset + PacketBuilder.HEADER_SIZE;
    }

    public int getPacketLength() {
        return EndianUtils.getIntLE(buffer, offset);
    }

    public int getType() {
        return EndianUtils.getIntLE(buffer, offset + 4);
    }

    public int getDataLength() {
        return getPacketLength() - PacketBuilder.HEADER_SIZE;
    }

    public int readInt() {
        int value = EndianUtils.getIntLE(buffer, position);
        position += 4;
        return value;
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public String readString(int length) {
        String value = new String(buffer, position, length, StandardCharsets.UTF_8);
        position += length;
        return value;
    }
}
