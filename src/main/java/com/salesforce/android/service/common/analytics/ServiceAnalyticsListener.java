package com.salesforce.android.service.common.analytics;

import java.util.Map;

/**
 * Analytics listener
 */
public interface ServiceAnalyticsListener {

    /**
     * Invoked when an analytic event is fired.
     *
     * @param event The name of the event that occurred.
     * @param data Additional data related to the analytic event.
     */
    void onServiceAnalyticsEvent(String event, Map<String, Object> data);
}
