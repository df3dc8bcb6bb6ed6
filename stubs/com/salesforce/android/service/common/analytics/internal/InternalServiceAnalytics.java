// Stand-in for the chat SDK's analytics listener registry (not served by any registry).
package com.salesforce.android.service.common.analytics.internal;

import com.salesforce.android.service.common.analytics.ServiceAnalyticsListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class InternalServiceAnalytics {
    private static final Set<ServiceAnalyticsListener> LISTENERS = new CopyOnWriteArraySet<>();

    private InternalServiceAnalytics() {
    }

    public static void addListener(ServiceAnalyticsListener listener) {
        LISTENERS.add(listener);
    }

    public static void removeListener(ServiceAnalyticsListener listener) {
        LISTENERS.remove(listener);
    }
}
