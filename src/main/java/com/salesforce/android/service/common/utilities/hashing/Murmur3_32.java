package com.salesforce.android.service.common.utilities.hashing;

/**
 * Murmur3 hash implementation.
 */
public class Murmur3_32 {
    /**
     * Computes the murmur3 hash for the given UTF-8 string using the given seed.
     *
     * @param encoded The encoded string to hash.
     * @param seed The seed for the random hash function.
     *
     * @return The 32-bit integer hash.
     */
    public static int hash(CharSequence encoded, int seed) {
        return hash(encoded, 0, encoded.length(), seed);
    }

    /**
     * Computes the murmur3 hash for the given UTF-8 string using the given seed.
     *
     * @param encoded The encoded string.
     * @param index The start index to hash.
     * @param lengthInChars The length of the portion to hash.
     * @param seed The seed for the random hash function.
     *
     * @return The 32-bit integer hash.
     */
    public static int hash(CharSequence encoded, int index, int lengthInChars, int seed) {
        int h = seed;

        int c1 = 0xcc9e2d51;
        int c2 = 0x1b873593;
        int bits = 0;
        int numBits = 0;
        int totalBytes = 0;
        int charIndex = index;
        int endIndex = index + lengthInChars;
        // Each char is encoded to UTF-8 on the fly and its bytes are packed little-endian into
        // 4-byte blocks, so no byte array is allocated. charAt throws if index + lengthInChars
        // runs past the sequence.
        while (charIndex < endIndex) {
            int c = encoded.charAt(charIndex++);
            int encodedSize;
            int encodedBits;

            // UTF-8 bytes are packed with the first byte in the lowest bits.
            if (c < 0x80) { // ASCII
                encodedSize = 8;
                encodedBits = c;
            } else if (c < 0x800) { // Unicode two byte 110xxxxx 10xxxxxx
                int byte1 = 0xC0 | (c >> 6);
                int byte2 = 0x80 | (c & 0x3F);
                encodedSize = 16;
                encodedBits = byte1 | (byte2 << 8);
            } else if ((c >= 0xD800 && c <= 0xDFFF) && charIndex < endIndex) { // Surrogate
                // A surrogate also consumes the next char. For example, D83D DE00 gives 0x10000 +
                // (0x3D << 10) + 0x200 = 0x1F600, which is written as four bytes. A surrogate that
                // is the last char of the range falls through to the three-byte branch.
                int unicodeChar = 0x10000 + ((c - 0xD800) << 10) + (encoded.charAt(charIndex++) & 0x3FF);

                int byte1 = (0xF0 | ((unicodeChar >> 18))) & 0xFF;
                int byte2 = 0x80 | ((unicodeChar >> 12) & 0x3F);
                int byte3 = 0x80 | ((unicodeChar >> 6) & 0x3F);
                int byte4 = 0x80 | (unicodeChar & 0x3F);
                encodedSize = 32;
                encodedBits = byte1 | (byte2 << 8) | (byte3 << 16) | (byte4 << 24);
            } else { // Three byte 1110xxxx 10xxxxxx 10xxxxxx
                int byte1 = 0xE0 | (c >> 12);
                int byte2 = 0x80 | ((c >> 6) & 0x3F);
                int byte3 = 0x80 | (c & 0x3F);
                encodedSize = 24;
                encodedBits = byte1 | (byte2 << 8) | (byte3 << 16);
            }

            // Add byte to buffer for later processing.
            bits |= encodedBits << numBits;
            numBits += encodedSize;

            // Process when 4 bytes ready
            if (numBits >= 32) {
                int k = bits;
                k *= c1;
                k = (k << 15) | (k >>> 17);
                k *= c2;
                h = (h ^ k);
                h = (h << 13) | (h >>> 19);
                h = h * 5 + 0xe6546b64;
                totalBytes += 4;
                // Carry example: 24 buffered bits plus a two-byte char make 40, so 8 bits are left
                // over. They are the top 8 bits of encodedBits (a shift of 16 - 8) and start the
                // next block.
                numBits -= 32;
                // Keep the bits of the current character that did not fit into the processed block.
                bits = numBits != 0 ? encodedBits >>> encodedSize - numBits : 0;
            }
        }

        // Process remaining bytes
        if (numBits > 0) {
            int k = bits;
            k *= c1;
            k = (k << 15) | (k >>> 17);
            k *= c2;
            h = h ^ k;
            // numBits is a whole number of bytes here, so this adds the 1 to 3 tail bytes. The
            // tail is xored into h without the rotate and multiply that full blocks get.
            totalBytes += numBits >> 3;
        }

        // Finalize hash
        h = h ^ totalBytes;
        // Final avalanche mixing, so that every input bit affects every output bit.
        h = (h ^ (h >>> 16)) * 0x85ebca6b;
        h = (h ^ (h >>> 13)) * 0xc2b2ae35;
        h = h ^ (h >>> 16);
        return h;
    }
}
