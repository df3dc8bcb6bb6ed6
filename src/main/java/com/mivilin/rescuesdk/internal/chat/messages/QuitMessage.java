package com.mivilin.rescuesdk.internal.chat.messages;

/**
 * Tells the technician's side that the customer left the session.
 */
public class QuitMessage {
    @Override
    public String toString() {
        return "QUIT";
    }
}
