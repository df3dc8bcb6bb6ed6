/*
 * Parses a whiteboard clear command that holds just one int, a segment id, read by Parser from the
 * reader.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketReader;

public class WhiteBoardSegmentClearPacket implements Packet {
	/**
	 * Package-private, so other classes in this package can set it directly.
	 */
	int segmentId;

	private WhiteBoardSegmentClearPacket(PacketReader reader) {
		segmentId = reader.readInt();
	}

	public int getSegmentId() {
		return segmentId;
	}

	public static class Parser implements PacketParser {
		public WhiteBoardSegmentClearPacket parse(PacketReader reader) {
			return new WhiteBoardSegmentClearPacket(reader);
		}
	}
}
