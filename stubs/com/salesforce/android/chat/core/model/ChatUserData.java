// Stand-in for the chat SDK's pre-chat user data (not served by any registry): one labelled value,
// whether the agent sees it, and the transcript fields it is saved to.
package com.salesforce.android.chat.core.model;

public class ChatUserData {
    private final String agentLabel;
    private final String value;
    private final boolean displayedToAgent;
    private final String[] transcriptFields;

    public ChatUserData(String agentLabel, String value, boolean displayedToAgent, String[] transcriptFields) {
        this.agentLabel = agentLabel;
        this.value = value;
        this.displayedToAgent = displayedToAgent;
        this.transcriptFields = transcriptFields;
    }

    public ChatUserData(String agentLabel) {
        this(agentLabel, null, true, new String[0]);
    }
}
