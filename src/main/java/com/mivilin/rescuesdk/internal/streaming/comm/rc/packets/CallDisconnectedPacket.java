/*
 * Stateless packet that serializes to a header with the call-disconnected ID and zero payload
 * bytes.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketBuilder;

public class CallDisconnectedPacket implements WritablePacket {
    @Override
    public byte[] write() {
        return new PacketBuilder(RcPacketConstants.ID_CALL_DISCONNECTED, 0).build();
    }
}
