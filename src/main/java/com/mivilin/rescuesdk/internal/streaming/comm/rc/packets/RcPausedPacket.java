package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketBuilder;

/**
 * Header-only packet: ID_PAUSED with a zero-length payload.
 */
public class RcPausedPacket implements WritablePacket {
    @Override
    public byte[] write() {
        return new PacketBuilder(RcPacketConstants.ID_PAUSED, 0).build();
    }
}
