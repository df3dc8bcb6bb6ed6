/*
 * Parses a format-selection packet but reads nothing from the reader, so the object carries no
 * data.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketReader;

/**
 * Select format
 */
public class SetScreenPacket implements Packet {

	private SetScreenPacket(PacketReader reader) {
		// Happily ignore
	}

	public static class Parser implements PacketParser {
		public SetScreenPacket parse(PacketReader reader) {
			return new SetScreenPacket(reader);
		}
	}
}
