package com.mivilin.rescuesdk.internal.comm;

import com.mivilin.rescuesdk.internal.session.RescueTrafficStats;

/**
 * Bytes one channel of the session has sent and received.
 */
public interface TrafficCounter {
    RescueTrafficStats getTrafficStats();

    boolean isClosed();
}
