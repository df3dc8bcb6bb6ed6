/*
 * Turns the data available from a PacketReader into one Packet; the packet classes with a nested
 * Parser implement it.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketReader;

public interface PacketParser {
    public Packet parse(PacketReader packetReader);
}
