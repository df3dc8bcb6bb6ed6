package com.mivilin.rescuesdk.internal.util;

/**
 * Little-endian reads and writes in byte arrays.
 */
public final class EndianUtils {
    private EndianUtils() {
    }

    public static void addIntLE(byte[] buffer, int value, int offset) {
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    public static void addShortLE(byte[] buffer, short value, int offset) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >>> 8);
    }

    /**
     * Writes the values one after another from offset on; returns the offset after the last.
     */
    public static int addIntsLE(byte[] buffer, int offset, int... values) {
        for (int value : values) {
            addIntLE(buffer, value, offset);
            offset += 4;
        }
        return offset;
    }

    public static int getIntLE(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) | (buffer[offset + 1] & 0xff) << 8
                | (buffer[offset + 2] & 0xff) << 16 | (buffer[offset + 3] & 0xff) << 24;
    }
}
