/*
 * Accepts one text-encoded data channel message for handling.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.datachannel;

public interface MessageProcessor {
    void onMessage(String data);
}
