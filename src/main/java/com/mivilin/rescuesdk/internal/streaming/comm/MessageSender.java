/*
 * Sends one WritableMessage; a write failure surfaces to the caller as IOException.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

import com.mivilin.rescuesdk.internal.streaming.comm.messages.WritableMessage;

import java.io.IOException;

public interface MessageSender {

    void send(WritableMessage writableMessage) throws IOException;
}
