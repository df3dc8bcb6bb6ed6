/*
 * Single-method sink for outgoing media messages given as strings.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

public interface MediaMessageSender {

    void sendMediaMessage(String message);
}
