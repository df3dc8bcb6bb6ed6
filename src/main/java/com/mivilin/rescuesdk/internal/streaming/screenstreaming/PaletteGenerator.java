package com.mivilin.rescuesdk.internal.streaming.screenstreaming;

/**
 * Colour tables of the indexed screen formats, as bitmap RGBQUAD entries: blue, green, red and a
 * zero byte per colour.
 */
public final class PaletteGenerator {
    private PaletteGenerator() {
    }

    /** 16 grey levels, black to white. */
    public static byte[] getGrayscale4Palette() {
        return grayscale(16);
    }

    /** 256 grey levels, black to white. */
    public static byte[] getGrayscale8Palette() {
        return grayscale(256);
    }

    /**
     * 256 colours where an index holds blue in its top 2 bits, green in the next 3 and red in the
     * low 3, each spread evenly over 0..255.
     */
    public static byte[] getBGR233OptimalPalette() {
        byte[] palette = new byte[256 * 4];
        for (int i = 0; i < 256; i++) {
            palette[i * 4] = (byte) (((i >> 6) & 0x3) * 255 / 3);
            palette[i * 4 + 1] = (byte) (((i >> 3) & 0x7) * 255 / 7);
            palette[i * 4 + 2] = (byte) ((i & 0x7) * 255 / 7);
        }
        return palette;
    }

    private static byte[] grayscale(int levels) {
        byte[] palette = new byte[levels * 4];
        for (int i = 0; i < levels; i++) {
            byte level = (byte) (i * 255 / (levels - 1));
            palette[i * 4] = level;
            palette[i * 4 + 1] = level;
            palette[i * 4 + 2] = level;
        }
        return palette;
    }
}
