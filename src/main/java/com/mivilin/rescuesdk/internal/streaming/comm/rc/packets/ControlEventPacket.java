/*
 * Carries one integer control event code in either direction. It is built from an int for sending,
 * or parsed from a reader that supplies that int. It serializes under the special packet ID with a
 * 4-byte payload. It compares and hashes by the event code alone, so equal codes give equal
 * packets.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketBuilder;
import com.mivilin.rescuesdk.internal.comm.PacketReader;

public class ControlEventPacket implements WritablePacket {
    private int event;

    public static class Parser implements PacketParser {

        @Override
        public ControlEventPacket parse(PacketReader packetReader) {
            return new ControlEventPacket(packetReader);
        }
    }

    private ControlEventPacket(PacketReader packetReader) {
        // Consumes exactly one int from the reader, the whole payload of this packet type.
        this.event = packetReader.readInt();
    }

    public ControlEventPacket(int event) {
        this.event = event;
    }

    public int getEvent() {
        return event;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ControlEventPacket)) return false;

        ControlEventPacket that = (ControlEventPacket)o;

        return event == that.event;
    }

    @Override
    public int hashCode() {
        return event;
    }

    @Override
    public byte[] write() {
        // The declared payload length of 4 covers exactly the one int added next.
        PacketBuilder builder = new PacketBuilder(RcPacketConstants.ID_SPECIAL, 4);
        builder.add(event);
        return builder.build();
    }
}
