/*
 * Binds what every session shares from creation on, and declares the extension map and producer
 * set that extensions fill. One handler on the main looper backs both the UI-thread executor and
 * the event bus, so bus delivery and UiThread-qualified tasks go through the same main-thread
 * queue. The connected modules passed in are combined once here and kept in a ConnectedModule
 * holder, from which BareSession builds a child injector on each connect.
 */
package com.mivilin.rescuesdk.internal.session;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.util.Modules;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.eventbus.Producer;
import com.mivilin.rescuesdk.internal.app.LifecycleReporter;
import com.mivilin.rescuesdk.internal.ext.Extensions;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * What a session has from creation on: the app context, the executor, the event bus (which
 * delivers on the main thread), and the modules its connections are built from.
 */
public class BareSessionModule extends AbstractModule {
    private final Context context;
    private final ExecutorService executor;
    private final Module[] connectedModules;

    public BareSessionModule(Context context, ExecutorService executor, Module... connectedModules) {
        this.context = context;
        this.executor = executor;
        this.connectedModules = connectedModules;
    }

    @Override
    protected void configure() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Posting to the main handler makes this executor run each task on the main thread, in the
        // order posted.
        Executor uiThreadExecutor = mainHandler::post;
        bind(Context.class).toInstance(context);
        bind(ExecutorService.class).toInstance(executor);
        bind(Executor.class).annotatedWith(UiThread.class).toInstance(uiThreadExecutor);
        bind(EventDispatcher.class).toInstance(new EventDispatcher(uiThreadExecutor));
        bind(LifecycleReporter.class).toInstance(LifecycleReporter.getInstance());
        bind(BareSession.ConnectedModule.class)
                .toInstance(new BareSession.ConnectedModule(Modules.combine(connectedModules)));
        // Declaring the map and the set here keeps their injection points valid when no extension
        // contributes; they are then empty.
        MapBinder.newMapBinder(binder(), Class.class, Object.class, Extensions.class);
        Multibinder.newSetBinder(binder(), Producer.class, AdditionalBareProducers.class);
        // Singleton, so every request for BareSession from this injector gets the same session
        // object.
        bind(BareSession.class).in(Singleton.class);
    }
}
