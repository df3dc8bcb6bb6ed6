package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketBuilder;

/**
 * Notify the expert that the stream is unfrozen
 */
public class StreamUnFrozenPacket implements WritablePacket {
	@Override
	public byte[] write() {
		PacketBuilder packetBuilder = new PacketBuilder(138, 0);
		return packetBuilder.build();
	}
}
