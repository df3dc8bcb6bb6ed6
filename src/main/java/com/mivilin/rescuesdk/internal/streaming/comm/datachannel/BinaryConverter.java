/*
 * Turns a text-encoded payload into raw bytes for parsing.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.datachannel;

public interface BinaryConverter {
    byte[] convert(String src);
}
