/*
 * Stateless packet that serializes to a header with the background ID and a zero-length payload.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketBuilder;

public class BackgroundPacket implements WritablePacket {
    @Override
    public byte[] write() {
        return new PacketBuilder(RcPacketConstants.ID_BACKGROUND, 0).build();
    }
}
