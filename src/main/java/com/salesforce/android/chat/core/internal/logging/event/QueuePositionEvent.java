/*
 * Logs a chat queue update. The constructor turns position and wait time into a JSON string
 * through EventData and stores it beside the lifecycle state. The nested data therefore travels as
 * a string field rather than an object.
 */
package com.salesforce.android.chat.core.internal.logging.event;

import com.google.gson.annotations.SerializedName;
import com.salesforce.android.service.common.liveagentlogging.BatchedEvent;
import com.salesforce.android.service.common.liveagentlogging.event.BaseEvent;

/**
 * Chat Provider specific event.
 */
@BatchedEvent(groupId = "eventEvents")
public class QueuePositionEvent extends BaseEvent {
    /**
     * Because this is an instance field rather than a static one, Gson includes it by default, so
     * every instance serializes eventType as "QueuePosition".
     */
    @SerializedName("eventType")
    private final String EVENT_TYPE = "QueuePosition";

    @SerializedName("lifecycleState")
    private String mLifecycleState;

    @SerializedName("jsonData")
    private String mJsonData;

    public QueuePositionEvent(String conversationId, String state, @Position Integer position, @EstimatedWaitTime Integer estimatedWaitTime) {
        super("chat", conversationId);

        mLifecycleState = state;
        mJsonData = new EventData(position, estimatedWaitTime).toString();
    }

    public String getLifecycleState() {
        return mLifecycleState;
    }

    public String getJsonData() {
        return mJsonData;
    }

    public @interface Position {
    }

    public @interface EstimatedWaitTime {
    }
}
