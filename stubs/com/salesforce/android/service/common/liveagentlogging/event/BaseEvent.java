// Stand-in for the chat SDK's logging event base (not served by any registry): the service and the
// id every event carries.
package com.salesforce.android.service.common.liveagentlogging.event;

import com.google.gson.annotations.SerializedName;

public abstract class BaseEvent {
    @SerializedName("serviceType")
    private final String mServiceType;

    @SerializedName("id")
    private final String mId;

    protected BaseEvent(String serviceType, String id) {
        mServiceType = serviceType;
        mId = id;
    }
}
