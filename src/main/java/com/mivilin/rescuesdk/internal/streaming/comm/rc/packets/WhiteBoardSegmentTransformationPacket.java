/*
 * Parses a whiteboard segment transformation and wraps its seven values in a
 * WhiteBoardSegmentTransformation that getTransformation returns.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketReader;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.WhiteBoardSegmentTransformation;

public class WhiteBoardSegmentTransformationPacket implements Packet {
	private final WhiteBoardSegmentTransformation transformation;

	/**
	 * Reads one int id and then six floats in pairs (new origin, up vector, side vector) as x then
	 * y, and passes them on in that order.
	 */
	private WhiteBoardSegmentTransformationPacket(PacketReader reader) {
		int id = reader.readInt();
		float newOriginX = reader.readFloat();
		float newOriginY = reader.readFloat();
		float newUpX = reader.readFloat();
		float newUpY = reader.readFloat();
		float newSideX = reader.readFloat();
		float newSideY = reader.readFloat();
		transformation = new WhiteBoardSegmentTransformation(id, newOriginX, newOriginY, newUpX, newUpY, newSideX,
				newSideY);
	}

	public WhiteBoardSegmentTransformation getTransformation() {
		return transformation;
	}

	public static class Parser implements PacketParser {
		public WhiteBoardSegmentTransformationPacket parse(PacketReader reader) {
			return new WhiteBoardSegmentTransformationPacket(reader);
		}
	}
}
