/*
 * Parses raw bytes into a rescueProtocol Message.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.datachannel;

import rescueProtocol.Message;

public interface MessageConverter {
    Message convert(byte[] data);
}
