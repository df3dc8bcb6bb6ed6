/*
 * Decodes standard Base64 text with Guava's BaseEncoding; malformed input throws
 * IllegalArgumentException.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.datachannel;

import com.google.common.io.BaseEncoding;

public class Base64BinaryConverter implements BinaryConverter {

    @Override
    public byte[] convert(String src) {
        return BaseEncoding.base64().decode(src);
    }
}
