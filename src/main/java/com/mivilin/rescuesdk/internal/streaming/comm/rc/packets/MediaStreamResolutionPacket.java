/*
 * Outbound packet that reports the media stream's width and height. It serializes to the
 * resolution ID plus an 8-byte payload and compares by both dimensions.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketBuilder;

public class MediaStreamResolutionPacket implements WritablePacket {
    private int width;
    private int height;

    public MediaStreamResolutionPacket(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public byte[] write() {
        PacketBuilder builder = new PacketBuilder(RcPacketConstants.ID_MEDIA_STREAM_RESOLUTION, 8);
        // Two 4-byte ints fill the 8 bytes declared above, width first, then height.
        builder.add(width, height);
        return builder.build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaStreamResolutionPacket)) return false;

        MediaStreamResolutionPacket that = (MediaStreamResolutionPacket)o;

        if (width != that.width) return false;
        return height == that.height;

    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination; for example, 640 by 480 hashes to 31*640+480 =
        // 20320.
        int result = width;
        result = 31 * result + height;
        return result;
    }
}
