package com.mivilin.rescuesdk.internal.session.init;

/**
 * Adds what an extension tells the server to every session request.
 */
public interface RequestContentEnricher {
    void enrich(SessionRequest request);
}
