package com.mivilin.rescuesdk.internal.comm;

import com.mivilin.rescuesdk.internal.util.EndianUtils;

/**
 * Writes a remote-control packet: an 8-byte header (whole length, then type, little-endian
 * ints) followed by dataLength bytes of payload added in order.
 */
public class PacketBuilder {
    public static final int HEADER_SIZE = 8;
    private final byte[] packet;
    private int position = HEADER_SIZE;

    public PacketBuilder(int type, int dataLength) {
        packet = new byte[HEADER_SIZE + dataLength];
        EndianUtils.addIntLE(packet, packet.length, 0);
        EndianUtils.addIntLE(packet, type, 4);
    }

    public PacketBuilder add(int... values) {
        position = EndianUtils.addIntsLE(packet, position, values);
        return this;
    }

    /**
     * Without this overload a single int would widen to add(float) and be written as float bits.
     */
    public PacketBuilder add(int value) {
        return add(new int[]{value});
    }

    public PacketBuilder add(float value) {
        return add(Float.floatToIntBits(value));
    }

    public PacketBuilder add(byte[] data) {
        System.arraycopy(data, 0, packet, position, data.length);
        position += data.length;
        return this;
    }

    public byte[] build() {
        return packet;
    }
}
