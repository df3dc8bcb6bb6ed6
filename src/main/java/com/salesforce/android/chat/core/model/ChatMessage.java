package com.salesforce.android.chat.core.model;

import java.util.Date;

/**
 * Represents an individual chat message
 */
public interface ChatMessage {
    /**
     * @return The id of the LiveAgent who sent this message. The agent id many not be valid if a LiveAgent has not reconnected to the chat session.
     */
    String getAgentId();

    /**
     * @return The name of the LiveAgent who sent this message.
     */
    String getAgentName();

    /**
     * The {@link Date} object will be the {@link Date} when the message was received from
     * the server, not a client-side generated {@link Date}.
     *
     * @return the time the message was confirmed to be sent from the Client
     */
    Date getTimestamp();

    /**
     * @return The Chat Text that was sent
     */
    String getText();
}
