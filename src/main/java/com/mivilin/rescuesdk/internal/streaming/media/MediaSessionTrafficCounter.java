/*
 * Reports the media session's sent and received byte totals to the traffic aggregation. While the
 * counter is open, each read queries the session. close() takes a final snapshot and sets the
 * closed flag, and after that every read returns the snapshot without touching the session, which
 * may already have been released.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import com.mivilin.mediaclientlibjava.MediaSession;
import com.mivilin.mediaclientlibjava.TrafficReport;
import com.mivilin.rescuesdk.internal.comm.TrafficCounter;
import com.mivilin.rescuesdk.internal.session.RescueTrafficStats;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MediaSessionTrafficCounter implements TrafficCounter {
    private boolean closed;
    private MediaSession mediaSession;
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    /**
     * Stays at zero bytes unless close() replaces it. It is returned only after closing.
     */
    private RescueTrafficStats trafficStatsBeforeClosed = new RescueTrafficStats(0, 0);

    public MediaSessionTrafficCounter(MediaSession mediaSession) {
        this.mediaSession = mediaSession;
    }

    @Override
    public RescueTrafficStats getTrafficStats() {
        if (closed) {
            return trafficStatsBeforeClosed;
        } else {
            return queryTrafficStats();
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    public void close() {
        // The snapshot is taken before the flag is set, so this query still reaches the session.
        trafficStatsBeforeClosed = queryTrafficStats();
        closed = true;
    }

    private RescueTrafficStats queryTrafficStats() {
        TrafficReport trafficReport = mediaSession.getTrafficReport();
        // A missing report counts as zero bytes sent and zero received rather than failing.
        if (trafficReport == null) {
            logger.warn("MediaSession TrafficReport was null!");
            return new RescueTrafficStats(0,0);
        } else {
            logger.debug("MediaSession TrafficReport: sent: {}, received: {}", trafficReport.getBytesSent(),
                    trafficReport.getBytesReceived());
            return new RescueTrafficStats(
                    trafficReport.getBytesSent(),
                    trafficReport.getBytesReceived());
        }
    }
}
