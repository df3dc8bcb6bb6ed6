/*
 * When subscribed on a bus, logs its counter's totals each time a DisconnectedEvent arrives; the
 * totals are read at that moment, so later traffic is not included.
 */
package com.mivilin.rescuesdk.internal.session;

import com.mivilin.rescuesdk.api.eventbus.Subscribe;
import com.mivilin.rescuesdk.api.session.event.DisconnectedEvent;
import com.mivilin.rescuesdk.internal.comm.TrafficCounter;
import com.mivilin.rescuesdk.internal.util.log.InternalLoggerFactory;

/**
 * Logs the session's total traffic when it ends.
 */
class TrafficReporterManager {
    private final TrafficCounter trafficCounter;

    TrafficReporterManager(TrafficCounter trafficCounter) {
        this.trafficCounter = trafficCounter;
    }

    @Subscribe
    public void onDisconnected(DisconnectedEvent event) {
        // One snapshot, so sent and received come from the same call.
        RescueTrafficStats stats = trafficCounter.getTrafficStats();
        InternalLoggerFactory.getLogger(getClass()).info("Session traffic: {} bytes sent, {} bytes received",
                stats.getBytesSent(), stats.getBytesReceived());
    }
}
