/*
 * Describes a chat logging event for an agent or chatbot answering or taking a transfer. It
 * carries the event type and lifecycle state under fixed JSON keys, batched in the "eventEvents"
 * group that QueuePositionEvent also uses.
 */
package com.salesforce.android.chat.core.internal.logging.event;

import com.google.gson.annotations.SerializedName;
import com.salesforce.android.service.common.liveagentlogging.BatchedEvent;
import com.salesforce.android.service.common.liveagentlogging.event.BaseEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Chat Provider specific event.
 */
@BatchedEvent(groupId = "eventEvents")
public class AgentJoinedEvent extends BaseEvent {
    /**
     * These four constants are the expected eventType values, though the constructor accepts any
     * string.
     */
    public static final String AGENT_JOINED = "AgentAnsweredCall";
    public static final String CHATBOT_JOINED = "ChatBotAnsweredCall";
    public static final String AGENT_TRANSFER_AGENT = "AgentTransferredToAgent";
    public static final String CHATBOT_TRANSFER_AGENT = "ChatBotTransferredToAgent";
    @SerializedName("eventType")
    private final String mEventType;

    @SerializedName("lifecycleState")
    private String mLifecycleState;

    /**
     * Passes "chat" and agentName up to BaseEvent and stores the state as given.
     */
    public AgentJoinedEvent(String agentName, String eventType, String state) {
        super("chat", agentName);

        mEventType = eventType;
        mLifecycleState = state;
    }

    public String getEventType() {
        return mEventType;
    }

    public String getLifecycleState() {
        return mLifecycleState;
    }

    /**
     * SOURCE retention drops this marker at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }
}
