/*
 * Splits screen streaming into two parts: bareModule only puts an empty implementation into the
 * extension map. connectedModule returns this module, whose configure installs media projection,
 * the remote view method and the shared streaming bindings.
 */
package com.mivilin.rescuesdk.internal.ext;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;
import com.mivilin.rescuesdk.api.ext.DeviceScreenStreamingExtension;
import com.mivilin.rescuesdk.internal.streaming.RemoteControlMethod;
import com.mivilin.rescuesdk.internal.streaming.mediaprojection.MediaProjectionModule;
import com.mivilin.rescuesdk.internal.streaming.mediaprojection.MediaProjectionRemoteViewMethod;

/**
 * Screen streaming through media projection: the connected part streams the screen over the
 * remote-control socket; the bare part registers the extension.
 */
public class DeviceScreenStreamingModule extends AbstractModule implements ExtensionModule {
    @Override
    protected void configure() {
        install(new MediaProjectionModule());
        // Singleton, so each injector built from this module holds one remote view method
        // instance.
        bind(RemoteControlMethod.class).to(MediaProjectionRemoteViewMethod.class).in(Singleton.class);
        // Adds the remote-control socket handler and the packet parsers.
        install(new StreamingModule());
    }

    @Override
    public Module bareModule() {
        return new AbstractModule() {
            @Override
            protected void configure() {
                MapBinder.newMapBinder(binder(), Class.class, Object.class, Extensions.class)
                        .addBinding(DeviceScreenStreamingExtension.class)
                        .toInstance(new DeviceScreenStreamingExtension() { });
            }
        };
    }

    @Override
    public Module connectedModule() {
        // Returned as is, so the connected injector runs configure above.
        return this;
    }
}
