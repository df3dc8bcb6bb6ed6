package com.mivilin.rescuesdk.internal.comm.common;

/**
 * Takes over when the connection to the server is lost: retries, and reports the outcome.
 */
public interface ReconnectScheduler {
    void schedule();

    /**
     * Stops any pending retry.
     */
    void cancel();
}
