package com.salesforce.android.service.common.analytics;

import com.salesforce.android.service.common.analytics.internal.InternalServiceAnalytics;

/**
 * Listen for Analytic events.
 */
public class ServiceAnalytics {

    /**
     * Only static entry points; this class is never instantiated.
     */
    private ServiceAnalytics() {
    }

    /**
     * Add a {@link ServiceAnalyticsListener} to listen for Analytic changes.
     */
    public static void addListener(ServiceAnalyticsListener listener) {
        // Delegates to InternalServiceAnalytics; this class holds no listener state of its own.
        InternalServiceAnalytics.addListener(listener);
    }

    /**
     * Remove a {@link ServiceAnalyticsListener}.
     */
    public static void removeListener(ServiceAnalyticsListener listener) {
        InternalServiceAnalytics.removeListener(listener);
    }
}
