/*
 * Takes part in session shutdown by reporting itself disconnected on the given executor, and keeps
 * offering the resolver's survey URL afterwards.
 */
package com.mivilin.rescuesdk.internal.survey;

import com.mivilin.rescuesdk.internal.comm.AbstractDisconnectable;

import java.util.concurrent.Executor;

/**
 * The survey's part in ending a session: once disconnected, its URL is final.
 */
public class CustomerSurveyDisconnectable extends AbstractDisconnectable {
    private final CustomerSurveyResolver resolver;
    private final Executor executor;

    public CustomerSurveyDisconnectable(CustomerSurveyResolver resolver, Executor executor) {
        this.resolver = resolver;
        this.executor = executor;
    }

    @Override
    protected void requestDisconnect() {
        // Only announces the disconnect, on the executor's thread rather than the caller's.
        executor.execute(this::dispatchDisconnected);
    }

    public String getUrl() {
        return resolver.getUrl();
    }
}
