package com.mivilin.rescuesdk.internal.session;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.eventbus.Producer;
import com.mivilin.rescuesdk.api.ext.Extension;
import com.mivilin.rescuesdk.api.session.Session;
import com.mivilin.rescuesdk.api.session.config.SessionConfig;
import com.mivilin.rescuesdk.internal.ext.Extensions;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * The session the factory hands out: its bus and extensions exist from creation on. Each
 * connect builds the connected part (a child injector of the session's) and runs it on the
 * session's executor.
 */
public class BareSession implements Session {
    /**
     * Setting (system property) that points sessions at another server than the live site:
     * "host" or "host:port".
     */
    public static final String SITE_PROPERTY = "com.mivilin.rescuesdk.site";

    private final Injector injector;
    private final Module connectedModule;
    private final EventDispatcher bus;
    private final ExecutorService executor;
    private final Map<Class, Object> extensions;
    private volatile InternalSession session;

    @Inject
    public BareSession(Injector injector, ConnectedModule connectedModule, EventDispatcher bus,
                       ExecutorService executor, @Extensions Map<Class, Object> extensions,
                       @AdditionalBareProducers Set<Producer> producers) {
        this.injector = injector;
        this.connectedModule = connectedModule.module;
        this.bus = bus;
        this.executor = executor;
        this.extensions = extensions;
        for (Producer producer : producers) {
            bus.add(producer);
        }
    }

    @Override
    public EventDispatcher getEventBus() {
        return bus;
    }

    @Override
    public synchronized void connect(SessionConfig config) {
        String site = System.getProperty(SITE_PROPERTY);
        if (site != null && !site.isEmpty()) {
            ((SessionConfigInternal) config).setSite(site);
        }
        SessionImpl sessionImpl = injector.createChildInjector(connectedModule).getInstance(SessionImpl.class);
        session = new ExecutedOnExecutorSession(sessionImpl, executor);
        session.connect(config);
    }

    @Override
    public void disconnect() {
        InternalSession current = session;
        if (current != null) {
            current.disconnect();
        }
    }

    @Override
    public <T extends Extension> T getExtension(Class<T> extensionClass) {
        return extensionClass.cast(extensions.get(extensionClass));
    }

    /**
     * The modules each connection is built from.
     */
    static final class ConnectedModule {
        final Module module;

        ConnectedModule(Module module) {
            this.module = module;
        }
    }
}
