/*
 * Presents a list of counters as one, summing their bytes sent and received on demand.
 */
package com.mivilin.rescuesdk.internal.comm;

import com.mivilin.rescuesdk.internal.session.RescueTrafficStats;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sums the traffic of every counter added, closed ones included.
 */
public class AggregatingTrafficCounter implements TrafficCounter {
    private final List<TrafficCounter> counters = new CopyOnWriteArrayList<>();

    public void add(TrafficCounter counter) {
        counters.add(counter);
    }

    @Override
    public RescueTrafficStats getTrafficStats() {
        // Totals are recomputed on every call from each counter's current stats; nothing is
        // cached.
        long sent = 0;
        long received = 0;
        for (TrafficCounter counter : counters) {
            RescueTrafficStats stats = counter.getTrafficStats();
            sent += stats.getBytesSent();
            received += stats.getBytesReceived();
        }
        // E.g. counters at 100/40 and 20/5 bytes give 120 sent, 45 received.
        return new RescueTrafficStats(sent, received);
    }

    @Override
    public boolean isClosed() {
        // Reports open always, whatever state the counters it sums are in.
        return false;
    }
}
