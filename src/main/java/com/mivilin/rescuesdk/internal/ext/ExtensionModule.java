package com.mivilin.rescuesdk.internal.ext;

import com.google.inject.Module;

/**
 * What an extension adds to a session: bindings it has from creation on (bare) and bindings
 * each connection has (connected).
 */
public interface ExtensionModule {
    Module bareModule();

    Module connectedModule();
}
