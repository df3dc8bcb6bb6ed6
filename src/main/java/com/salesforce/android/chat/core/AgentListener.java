package com.salesforce.android.chat.core;

import com.salesforce.android.chat.core.model.AgentInformation;
import com.salesforce.android.chat.core.model.ChatMessage;

/**
 * A listener to get callbacks when the Agent in the chat does certain actions
 */
public interface AgentListener {
    /**
     * Called after a call to {@link ChatCore#startSession(SessionConfiguration, ChatConfiguration)}
     * when the agent joins the chat
     *
     * @param agentInformation object calculated based on the event received
     */
    void onAgentJoined(AgentInformation agentInformation);

    /**
     * Called after a call to {@link ChatBotTransferToAgentOption#execute()}
     * when the agent joins the chat
     *
     * @param agentInformation object calculated based on the event received
     */
    void onChatTransferred(AgentInformation agentInformation);

    /**
     * Called when the chat message from the agent is received during the chat session
     *
     * @param chatMessage message object received from the agent
     */
    void onChatMessageReceived(ChatMessage chatMessage);

    /**
     * Called when the agent is typing during a chat session
     *
     * @param isTyping true is the agent started typing, false if the agent stopped typing
     */
    void onAgentIsTyping(boolean isTyping);

    /**
     * Called when the agent initiates a conference during a session
     *
     * @param agentName Agent Name of the agent that joins the conference
     */
    void onAgentJoinedConference(String agentName);

    /**
     * Called when an agent leaves the conference during a session
     *
     * @param agentName Agent Name of the agent that left the conference
     */
    void onAgentLeftConference(String agentName);

    /**
     * When the agent presses the 'Transfer' button via the SnapIns
     */
    void onTransferToButtonInitiated();
}
