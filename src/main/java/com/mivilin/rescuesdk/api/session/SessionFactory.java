package com.mivilin.rescuesdk.api.session;

import android.content.Context;

import com.mivilin.rescuesdk.api.ext.Extension;
import com.mivilin.rescuesdk.internal.session.SessionFactoryImpl;

/**
 * Creates sessions with the extensions registered through {@link #useExtension}.
 */
public abstract class SessionFactory {

    public static SessionFactory newInstance() {
        return new SessionFactoryImpl();
    }

    public abstract void useExtension(Class<? extends Extension> extensionClass);

    /**
     * Creates a session in the background for the app's API key; the callback runs on the main
     * thread.
     */
    public abstract void create(Context context, String apiKey, SessionCreationCallback callback);

    public interface SessionCreationCallback {
        void onSessionCreated(Session session);
    }
}
