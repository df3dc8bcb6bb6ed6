/*
 * Packet type that can serialize itself to bytes through write.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

public interface WritablePacket extends Packet {
	byte[] write();
}
