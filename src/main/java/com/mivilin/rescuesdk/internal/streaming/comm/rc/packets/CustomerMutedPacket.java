/*
 * Stateless packet that serializes to a header with the customer-muted ID and no payload.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketBuilder;

public class CustomerMutedPacket implements WritablePacket {
    @Override
    public byte[] write() {
        return new PacketBuilder(RcPacketConstants.ID_CUSTOMER_MUTED, 0).build();
    }
}
