/*
 * Bus event carrying the ChatConnection that ChatSocketHandler creates when a chat socket starts;
 * subscribers send chat messages through it.
 */
package com.mivilin.rescuesdk.internal.chat.event;

import com.mivilin.rescuesdk.internal.chat.ChatConnection;

public class ChatChannelConnectedEvent {
    private final ChatConnection chatConnection;

    public ChatChannelConnectedEvent(ChatConnection chatConnection) {
        this.chatConnection = chatConnection;
    }

    public ChatConnection getChatConnection() {
        return chatConnection;
    }
}
