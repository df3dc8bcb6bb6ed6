package com.salesforce.android.chat.core.model;

/**
 * After sending an agent message, the response will contain confirmation
 * of what was sent.  This confirmation may be different then what was originally
 * sent.
 *
 * Messages will be inspected by the chat service on the sever and if any pattern matches are "found", then the message may be scrubbed.
 * The client can be configured to scrub before sending, but even so, the sever will verify each message.  When this happens
 * the confirmation may have a scrubbed version of the message that was actually sent.
 */
public interface ChatSentMessageReceipt {

    /**
     * Return true if the server scrubbed the confirmed message
     */
    boolean isScrubbed();

    /**
     * The original message send to the Live Agent Chat Server.
     *
     * @return The original message that was sent
     */
    String getOriginalText();

    /**
     * The message used for confirming the message.
     *
     * @return The actual scrubbed version of the message that needs to be recorded in the companies system
     */
    String getScrubbedText();

    /**
     * If a blocking rule matched a message was sent from the client, we will indicate with the reason(s) on this method
     * otherwise this method will return null.
     *
     * @return A array of regex rules that failed if any
     */
    SensitiveDataRule[] getTriggeredSensitiveDataRules();
}
