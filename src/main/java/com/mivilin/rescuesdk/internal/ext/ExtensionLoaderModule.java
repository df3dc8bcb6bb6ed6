/*
 * Maps each requested extension interface to its ExtensionModule and lets the strategy pick which
 * part to install: BareModuleStrategy takes the bare part, ConnectedStrategy the connected part.
 * Loading one set of classes with each strategy gives the two parts of the same extensions.
 */
package com.mivilin.rescuesdk.internal.ext;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.mivilin.rescuesdk.api.ext.CameraStreamingExtension;
import com.mivilin.rescuesdk.api.ext.DeviceInfoExtension;
import com.mivilin.rescuesdk.api.ext.DeviceScreenStreamingExtension;
import com.mivilin.rescuesdk.api.ext.Extension;

import java.util.Set;

/**
 * Installs, for each extension used, the bare or the connected part of its module.
 */
public class ExtensionLoaderModule extends AbstractModule {
    private final Set<Class<? extends Extension>> extensionClasses;
    private final Strategy strategy;

    public ExtensionLoaderModule(Set<Class<? extends Extension>> extensionClasses, Strategy strategy) {
        this.extensionClasses = extensionClasses;
        this.strategy = strategy;
    }

    @Override
    protected void configure() {
        for (Class<? extends Extension> extensionClass : extensionClasses) {
            // A fresh ExtensionModule per class, so each extension installs exactly one module per
            // strategy.
            install(strategy.select(moduleFor(extensionClass)));
        }
    }

    private static ExtensionModule moduleFor(Class<? extends Extension> extensionClass) {
        // Compared by identity, so only these exact interface classes match; any other class falls
        // through to the exception.
        if (extensionClass == CameraStreamingExtension.class) {
            return new CameraStreamingModule();
        } else if (extensionClass == DeviceScreenStreamingExtension.class) {
            return new DeviceScreenStreamingModule();
        } else if (extensionClass == DeviceInfoExtension.class) {
            return new DeviceInfoModule();
        }
        // Thrown from configure, so building an injector with an unknown extension fails.
        throw new IllegalArgumentException("Unknown extension " + extensionClass.getName());
    }

    public interface Strategy {
        /**
         * Chooses one part of an extension module.
         */
        Module select(ExtensionModule extensionModule);
    }

    public static class BareModuleStrategy implements Strategy {
        @Override
        public Module select(ExtensionModule extensionModule) {
            return extensionModule.bareModule();
        }
    }

    public static class ConnectedStrategy implements Strategy {
        @Override
        public Module select(ExtensionModule extensionModule) {
            return extensionModule.connectedModule();
        }
    }
}
