// Stand-in for Google Analytics v3 (Tracker), which no registry serves: an analytics service is not rebuilt,
// so the last hit is only kept here and nothing leaves this machine.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;
    private Map<String, String> lastHit;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        lastHit = params;
    }

    public Map<String, String> getLastHit() {
        return lastHit;
    }
}
