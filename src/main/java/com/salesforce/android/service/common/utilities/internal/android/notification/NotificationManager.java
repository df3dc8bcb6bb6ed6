package com.salesforce.android.service.common.utilities.internal.android.notification;

import android.app.Notification;

/** Abstraction for an Android {@link android.app.NotificationManager} */
public interface NotificationManager {

    /** Creates an Android channel for supporting notifications in newer versions of Android. */
    void createNotificationChannel(NotificationChannel notificationChannel);

    void cancelAll();

    /**
     * Posting again with the same id replaces the notification already shown.
     */
    void notify(int id, Notification notification);

    /**
     * Cancels only the notification posted with this exact tag and id pair.
     */
    void cancel(String tag, int id);

    void notify(String tag, int id, Notification notification);

    void cancel(int id);

    boolean areNotificationsEnabled();
}
