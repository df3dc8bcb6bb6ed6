/*
 * Stateless packet that serializes to a header with the customer-unmuted ID and zero payload
 * bytes.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketBuilder;

public class CustomerUnmutedPacket implements WritablePacket {
    @Override
    public byte[] write() {
        return new PacketBuilder(RcPacketConstants.ID_CUSTOMER_UNMUTED, 0).build();
    }
}
