/*
 * Registers an empty DeviceInfoExtension implementation in the extension map; all of it is bare,
 * and the connected part adds nothing.
 */
package com.mivilin.rescuesdk.internal.ext;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.multibindings.MapBinder;
import com.mivilin.rescuesdk.api.ext.DeviceInfoExtension;

/**
 * Device information extension: registers it so the session hands it out.
 */
public class DeviceInfoModule extends AbstractModule implements ExtensionModule {
    @Override
    protected void configure() {
        // Keyed by the extension interface under @Extensions, so the session finds the
        // implementation by that class.
        MapBinder.newMapBinder(binder(), Class.class, Object.class, Extensions.class)
                .addBinding(DeviceInfoExtension.class)
                .toInstance(new DeviceInfoExtension() { });
    }

    @Override
    public Module bareModule() {
        return this;
    }

    @Override
    public Module connectedModule() {
        return new AbstractModule() {
        };
    }
}
