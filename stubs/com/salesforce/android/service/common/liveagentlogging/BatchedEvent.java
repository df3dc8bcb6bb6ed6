// Stand-in for the chat SDK's logging annotation (not served by any registry): names an event's batch group.
package com.salesforce.android.service.common.liveagentlogging;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface BatchedEvent {
    String groupId();
}
