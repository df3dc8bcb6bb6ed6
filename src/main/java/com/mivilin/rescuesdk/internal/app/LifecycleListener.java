/*
 * Callbacks LifecycleReporter invokes when the app's first activity starts or last stops.
 */
package com.mivilin.rescuesdk.internal.app;

public interface LifecycleListener {
    void foreground();

    void background();
}
