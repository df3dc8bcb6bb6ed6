/*
 * Stateless packet whose serialized form is just a header with the call-incoming ID and no
 * payload.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketBuilder;

public class CallIncomingPacket implements WritablePacket {
    @Override
    public byte[] write() {
        return new PacketBuilder(RcPacketConstants.ID_CALL_INCOMING, 0).build();
    }
}
