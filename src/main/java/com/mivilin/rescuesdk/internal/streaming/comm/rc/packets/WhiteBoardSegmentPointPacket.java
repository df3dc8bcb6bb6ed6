/*
 * Parses one whiteboard point: a segment id followed by x and y floats, read by Parser in that
 * order.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketReader;

public class WhiteBoardSegmentPointPacket implements Packet {
	int segmentId;
	float x;
	float y;

	/**
	 * The read order is int, float, float; changing it would misread the stream.
	 */
	private WhiteBoardSegmentPointPacket(PacketReader reader) {
		segmentId = reader.readInt();
		x = reader.readFloat();
		y = reader.readFloat();
	}

	public int getSegmentId() {
		return segmentId;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public static class Parser implements PacketParser {
		public WhiteBoardSegmentPointPacket parse(PacketReader reader) {
			return new WhiteBoardSegmentPointPacket(reader);
		}
	}
}
