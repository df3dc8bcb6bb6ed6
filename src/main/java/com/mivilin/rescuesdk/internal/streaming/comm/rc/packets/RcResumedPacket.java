package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketBuilder;

/**
 * Header-only packet: ID_RESUMED with a zero-length payload.
 */
public class RcResumedPacket implements WritablePacket {
    @Override
    public byte[] write() {
        return new PacketBuilder(RcPacketConstants.ID_RESUMED, 0).build();
    }
}
