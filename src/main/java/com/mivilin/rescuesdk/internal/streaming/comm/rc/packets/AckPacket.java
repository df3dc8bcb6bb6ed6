/*
 * Acknowledgement packet with no payload. It serializes to a bare header carrying the ACK ID. Its
 * nested Parser builds an instance from an incoming packet without reading any bytes from the
 * reader.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketBuilder;
import com.mivilin.rescuesdk.internal.comm.PacketReader;

public class AckPacket implements WritablePacket {

    public static class Parser implements PacketParser {

        @Override
        public AckPacket parse(PacketReader packetReader) {
            return new AckPacket(packetReader);
        }
    }

    private AckPacket(PacketReader packetReader) {
    }

    public AckPacket() {
    }

    @Override
    public byte[] write() {
        return new PacketBuilder(RcPacketConstants.ID_ACK, 0).build();
    }
}
