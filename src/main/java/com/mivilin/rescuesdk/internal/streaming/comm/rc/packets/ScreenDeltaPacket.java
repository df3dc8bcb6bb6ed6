/*
 * Encodes one rectangle of screen change data as a screen-delta packet: a 40-byte little-endian
 * header followed by the payload bytes. Outgoing packets come from createZipped, which
 * zlib-deflates the first length bytes, or from createRaw, which uses them unchanged. The from
 * method parses a serialized packet back and returns null when the ID or link type is wrong. The
 * write method lays out the same ten header ints in the order that from reads them.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.util.EndianUtils;

import java.util.Arrays;
import java.util.zip.Deflater;

public class ScreenDeltaPacket implements WritablePacket {
    /**
     * Ten 4-byte header ints, matching the ten values that write packs and from reads.
     */
    private static final int RC_HEADER_SIZE = 40;

    private final byte[] delta;
    private final int id;
    /**
     * Total packet length in bytes, header plus compressed payload; for example, 300 payload bytes
     * give 340.
     */
    private final int size;
    private final int compressedSize;
    private final int uncompressedSize;
    private final int left;
    private final int top;
    /**
     * Derived as right - left by both factories.
     */
    private final int width;
    /**
     * Despite its name, this holds a height: the factories pass bottom - top here, and from passes
     * the header value through unchanged.
     */
    private final int bottom;
    private final int linkType;
    private final int compression;

    private ScreenDeltaPacket(byte[] delta, int compressedSize,
                              int uncompressedSize, int left, int width,
                              int top, int bottom, int compression) {
        this.id = RcPacketConstants.ID_SCREENDELTA;
        this.delta = delta;
        this.size = compressedSize + RC_HEADER_SIZE;
        this.compressedSize = compressedSize;
        this.uncompressedSize = uncompressedSize;
        this.left = left;
        this.width = width;
        this.top = top;
        this.bottom = bottom;
        // Every packet built here is marked slow-link, which is the only link type from accepts.
        this.linkType = RcPacketConstants.SLOW_LINK_PACKET;
        this.compression = compression;
    }

    public static ScreenDeltaPacket createZipped(byte[] data, int length,
                                             int left, int right, int top,
                                             int bottom) {
        // Compression level 3 with the zlib wrapper kept (nowrap false). finish must come before
        // deflate so that the single call below produces the complete output.
        Deflater compresser = new Deflater(3,
                                           false);
        compresser.setInput(data, 0, length);
        compresser.finish();
        // The output buffer is sized from the whole array rather than from length. Only one
        // deflate call is made, and size is the number of bytes it produced.
        byte[] compressed = new byte[data.length * 2];
        int size = compresser.deflate(compressed);

        // Releases the deflater's native resources at once instead of waiting for garbage
        // collection.
        compresser.end();

        // The compressed array may be longer than size; write copies only the first size bytes.
        // Example: left 10, right 110, top 20, bottom 70 gives width 100 and a stored height of
        // 50.
        ScreenDeltaPacket ret =
            new ScreenDeltaPacket(compressed, size, length,
                                  left, right - left, top, bottom - top,
                                  RcPacketConstants.COMPRESSION_ZIP);

        return ret;
    }

    public static ScreenDeltaPacket createRaw(byte[] data, int length,
                                    int left, int right, int top,
                                    int bottom) {
        // Both sizes equal length. The array is kept as passed, not copied, so changing it
        // afterwards changes what write emits.
        return new ScreenDeltaPacket(data, length, length, left, right - left, top, bottom - top,
                                     RcPacketConstants.COMPRESSION_NONE);
    }

    public static ScreenDeltaPacket from(byte[] packet) {
        // Reads the header in the order write produces it, one little-endian int per 4-byte step,
        // ending at offset 40.
        int pos = 0;
        int id = EndianUtils.getIntLE(packet, pos);
        pos += 4;
        int size = EndianUtils.getIntLE(packet, pos);
        pos += 4;
        int compressedSize = EndianUtils.getIntLE(packet, pos);
        pos += 4;
        int uncompressedSize = EndianUtils.getIntLE(packet, pos);
        pos += 4;
        int left = EndianUtils.getIntLE(packet, pos);
        pos += 4;
        int top = EndianUtils.getIntLE(packet, pos);
        pos += 4;
        int width = EndianUtils.getIntLE(packet, pos);
        pos += 4;
        int bottom = EndianUtils.getIntLE(packet, pos);
        pos += 4;
        int linkType = EndianUtils.getIntLE(packet, pos);
        pos += 4;
        int compression = EndianUtils.getIntLE(packet, pos);
        pos += 4;


        // ID and link type are checked only after all ten ints are read. A mismatch yields null,
        // which callers must handle.
        if (id != RcPacketConstants.ID_SCREENDELTA) {
            return null;
        }
        if (linkType != RcPacketConstants.SLOW_LINK_PACKET) {
            return null;
        }

        // The payload is everything after the 40-byte header, copied out of the input. The
        // header's size value is not reused; the constructor recomputes it from compressedSize.
        return new ScreenDeltaPacket(Arrays.copyOfRange(packet, RC_HEADER_SIZE, packet.length),
                               compressedSize, uncompressedSize, left, width, top, bottom, compression  );
    }

    @Override
    public byte[] write() {
        int pos = 0;
        // The array length is exactly header plus compressedSize, which equals size.
        byte[] ret = new byte[RC_HEADER_SIZE + compressedSize];
        // Header order here is left, top, width, bottom, which differs from the constructor's
        // parameter order of left, width, top, bottom.
        EndianUtils.addIntsLE(ret, pos, id, size, compressedSize, uncompressedSize, left,
                              top, width, bottom, linkType, compression);
        // Copies only compressedSize bytes, dropping any unused tail of the zipped buffer.
        System.arraycopy(delta, 0, ret, RC_HEADER_SIZE, compressedSize);
        return ret;
    }

    @Override
    public String toString() {
        // Prints the full delta array, so the string grows with the payload.
        return "ScreenDeltaPacket{" +
               "delta=" + Arrays.toString(delta) +
               ", id=" + id +
               ", size=" + size +
               ", compressedSize=" + compressedSize +
               ", uncompressedSize=" + uncompressedSize +
               ", left=" + left +
               ", top=" + top +
               ", width=" + width +
               ", bottom=" + bottom +
               ", linkType=" + linkType +
               ", compression=" + compression +
               '}';
    }
}
