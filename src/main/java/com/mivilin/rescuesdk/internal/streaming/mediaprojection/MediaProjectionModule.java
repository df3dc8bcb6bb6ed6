/*
 * Guice module that wires screen streaming through media projection. It installs an
 * assisted-injection factory for consent requestors and binds the screen-stream method to the
 * media-projection implementation as a singleton. It also registers the "SCREEN" entry in the map
 * of remote-view configurations and creates the request handler eagerly. Two provider methods take
 * WindowManager and MediaProjectionManager from the context's system services.
 */
package com.mivilin.rescuesdk.internal.streaming.mediaprojection;

import android.content.Context;
import android.media.projection.MediaProjectionManager;
import android.view.WindowManager;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.mivilin.rescuesdk.internal.streaming.RemoteViewConfiguration;
import com.mivilin.rescuesdk.internal.streaming.ScreenStreamConfiguration;
import com.mivilin.rescuesdk.internal.streaming.ScreenStreamRemoteControlMethod;

public class MediaProjectionModule extends AbstractModule {
    @Override
    protected void configure() {
        // FactoryModuleBuilder generates the Factory implementation, combining the injected
        // EventDispatcher with the @Assisted callback passed to create().
        install(new FactoryModuleBuilder().build(MediaProjectionUserConsentRequestor.Factory.class));
        // Screen streaming runs through media projection: the technician's "SCREEN" remote view
        // uses this method, and consent requests are answered by the handler.
        bind(ScreenStreamRemoteControlMethod.class).to(MediaProjectionRemoteViewMethod.class).in(Singleton.class);
        MapBinder.newMapBinder(binder(), String.class, RemoteViewConfiguration.class)
                .addBinding("SCREEN").to(ScreenStreamConfiguration.class);
        // Built when the injector is created rather than on first injection.
        bind(MediaProjectionRequestHandler.class).asEagerSingleton();
    }

    @Provides
    public WindowManager provideWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Provides
    @Singleton
    public MediaProjectionManager provideMediaProjectionManager(Context context) {
        return (MediaProjectionManager) context
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }
}
