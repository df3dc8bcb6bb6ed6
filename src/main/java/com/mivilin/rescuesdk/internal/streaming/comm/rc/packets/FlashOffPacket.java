/*
 * Stateless packet that serializes to a header with the flash-off ID and no payload.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketBuilder;

public class FlashOffPacket implements WritablePacket {
    @Override
    public byte[] write() {
        return new PacketBuilder(RcPacketConstants.ID_FLASH_OFF, 0).build();
    }
}
