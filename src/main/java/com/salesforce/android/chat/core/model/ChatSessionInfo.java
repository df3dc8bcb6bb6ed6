package com.salesforce.android.chat.core.model;

/**
 * Information about an individual LiveAgent chat session
 */
public interface ChatSessionInfo {
    /**
     * @return The session id issued to the live agent session
     */
    public String getSessionId();

    /**
     * @return An id attributed to the browser that started the session. This value can be used to be reconnect to the same LiveAgent as previous sessions.
     */
    public String getVisitorId();

    /**
     * @return List of Sensitive Data Rules.
     */
    public SensitiveDataRule[] getSensitiveDataRules();
}
