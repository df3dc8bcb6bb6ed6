/*
 * Marker type for parsed packets; it declares no methods and only gives PacketParser a common
 * return type.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

public interface Packet {
}
