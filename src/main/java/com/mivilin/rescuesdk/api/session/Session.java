package com.mivilin.rescuesdk.api.session;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.ext.Extension;
import com.mivilin.rescuesdk.api.session.config.SessionConfig;

/**
 * One remote support session. Its progress and errors arrive as events on {@link #getEventBus()}.
 */
public interface Session {
    EventDispatcher getEventBus();

    void connect(SessionConfig config);

    void disconnect();

    /**
     * Returns the extension the session was created with, or null if it was not used.
     */
    <T extends Extension> T getExtension(Class<T> extensionClass);
}
