package com.mivilin.rescuesdk.internal.chat;

/**
 * The file-transfer channel of the chat socket.
 */
public interface ChatFileTransfer {
}
