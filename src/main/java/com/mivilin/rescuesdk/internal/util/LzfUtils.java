package com.mivilin.rescuesdk.internal.util;

import com.ning.compress.lzf.impl.VanillaChunkEncoder;

/**
 * Raw LZF compression (no chunk header), through the compress-lzf library's encoder.
 */
public final class LzfUtils {
    private LzfUtils() {
    }

    /**
     * Compresses inLength bytes of input into output; returns the compressed length.
     */
    public static int lzf_compress(byte[] input, int inLength, byte[] output, int outLength) {
        return new RawEncoder(inLength).compress(input, inLength, output);
    }

    private static final class RawEncoder extends VanillaChunkEncoder {
        RawEncoder(int length) {
            super(Math.max(length, 16), true);
        }

        int compress(byte[] input, int inLength, byte[] output) {
            return tryCompress(input, 0, inLength, output, 0);
        }
    }
}
