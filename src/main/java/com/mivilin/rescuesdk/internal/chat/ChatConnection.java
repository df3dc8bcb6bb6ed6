package com.mivilin.rescuesdk.internal.chat;

import com.mivilin.rescuesdk.internal.comm.VChannel;

import java.nio.charset.StandardCharsets;

/**
 * Sends chat messages, as their text, on the chat channel of the chat socket.
 */
public class ChatConnection {
    public static final int CHAN_CHAT = 0x43484154;

    private final VChannel channel;

    public ChatConnection(VChannel channel) {
        this.channel = channel;
    }

    public void send(Object message) {
        channel.send(CHAN_CHAT, message.toString().getBytes(StandardCharsets.UTF_8));
    }
}
