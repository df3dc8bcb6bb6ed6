package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketBuilder;

/**
 * Notify the expert that the stream is frozen
 */
public class StreamFrozenPacket implements WritablePacket {
	@Override
	public byte[] write() {
		PacketBuilder packetBuilder = new PacketBuilder(137, 0);
		return packetBuilder.build();
	}
}
