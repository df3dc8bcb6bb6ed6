/*
 * Counts Application activity callbacks to track whether any activity is started, and fans the
 * transitions out to registered LifecycleListener objects. Nothing is counted until init registers
 * the reporter with the Application, so activities started earlier are invisible to it. Listeners
 * live in a copy-on-write list, so adding or removing one during a notification does not disturb
 * the loop in progress.
 */
package com.mivilin.rescuesdk.internal.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide: counts the app's started activities and tells listeners when the first one
 * starts (foreground) and the last one stops (background).
 */
public final class LifecycleReporter implements Application.ActivityLifecycleCallbacks {
    private static final LifecycleReporter INSTANCE = new LifecycleReporter();

    private final List<LifecycleListener> listeners = new CopyOnWriteArrayList<>();
    private Application application;
    /**
     * Activities started minus stopped since init; only the two callbacks below change it.
     */
    private int startedActivities;

    private LifecycleReporter() {
    }

    public static LifecycleReporter getInstance() {
        return INSTANCE;
    }

    /**
     * Registers once; later calls are ignored.
     */
    public synchronized void init(Application application) {
        if (this.application == null) {
            this.application = application;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public void addListener(LifecycleListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LifecycleListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the old count, so only the step from 0 to 1 notifies; going from
        // 1 to 2 stays silent.
        if (startedActivities++ == 0) {
            for (LifecycleListener listener : listeners) {
                listener.foreground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The > 0 guard keeps the count from going negative when an activity started before init
        // stops later: count 0 plus a stop leaves 0 and fires nothing.
        if (startedActivities > 0 && --startedActivities == 0) {
            for (LifecycleListener listener : listeners) {
                listener.background();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
