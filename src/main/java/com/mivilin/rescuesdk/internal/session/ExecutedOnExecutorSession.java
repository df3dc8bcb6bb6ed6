/*
 * Session decorator that takes connect and disconnect off the caller's thread. Each call is handed
 * to the executor service and only then forwarded to the wrapped session, so the call returns
 * before the work has run.
 */
package com.mivilin.rescuesdk.internal.session;

import com.mivilin.rescuesdk.api.session.config.SessionConfig;

import java.util.concurrent.ExecutorService;

public class ExecutedOnExecutorSession extends SessionDecorator {

    private final ExecutorService executorService;

    public ExecutedOnExecutorSession(InternalSession session, ExecutorService executorService) {
        super(session);
        this.executorService = executorService;
    }

    @Override
    public void connect(final SessionConfig config) {
        executorService.execute(() -> ExecutedOnExecutorSession.super.connect(config));
    }

    @Override
    public void disconnect() {
        executorService.execute(ExecutedOnExecutorSession.super::disconnect);
    }
}
