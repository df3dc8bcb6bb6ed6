/*
 * Declares a fluent notification-building interface in which nearly every setter returns
 * NotificationBuilder, so calls chain on one builder, and it accepts NotificationCompat actions,
 * styles and extenders directly. Settings gather on that builder until build() ends the chain and
 * yields a platform Notification; getExtras() is the only other call that breaks the chain.
 */
package com.salesforce.android.service.common.utilities.internal.android.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

/** Abstraction of the platform notification builder. */
public interface NotificationBuilder {
    NotificationBuilder setContentTitle(CharSequence contentTitle);

    NotificationBuilder setSubText(CharSequence subText);

    NotificationBuilder setContentInfo(CharSequence info);

    NotificationBuilder setShowWhen(boolean showWhen);

    NotificationBuilder setUsesChronometer(boolean b);

    NotificationBuilder setContentText(CharSequence text);

    /**
     * The two addAction overloads differ in input: this one takes the icon, title and
     * PendingIntent separately, the next one takes a prebuilt NotificationCompat.Action.
     */
    NotificationBuilder addAction(int icon, CharSequence title, PendingIntent intent);

    NotificationBuilder addAction(NotificationCompat.Action action);

    NotificationBuilder setStyle(NotificationCompat.Style style);

    NotificationBuilder setSmallIcon(int icon);

    NotificationBuilder setColor(int argb);

    NotificationBuilder setChannelId(String channelId);

    NotificationBuilder setLargeIcon(Bitmap icon);

    /**
     * Overload of setSmallIcon that takes a level together with the icon resource id.
     */
    NotificationBuilder setSmallIcon(int icon, int level);

    NotificationBuilder setOngoing(boolean ongoing);

    NotificationBuilder setContentIntent(PendingIntent intent);

    NotificationBuilder setDeleteIntent(PendingIntent intent);

    NotificationBuilder setFullScreenIntent(PendingIntent intent, boolean highPriority);

    NotificationBuilder setTicker(CharSequence tickerText);

    /**
     * Overload of setTicker that takes RemoteViews in addition to the ticker text.
     */
    NotificationBuilder setTicker(CharSequence tickerText, RemoteViews views);

    NotificationBuilder setRemoteInputHistory(CharSequence[] text);

    NotificationBuilder setContent(RemoteViews views);

    NotificationBuilder setPriority(int pri);

    NotificationBuilder setVibrate(long[] pattern);

    NotificationBuilder setLights(int argb, int onMs, int offMs);

    NotificationBuilder setOnlyAlertOnce(boolean onlyAlertOnce);

    NotificationBuilder setAutoCancel(boolean autoCancel);

    NotificationBuilder setDefaults(int defaults);

    NotificationBuilder setWhen(long when);

    NotificationBuilder setNumber(int number);

    NotificationBuilder setProgress(int max, int progress, boolean indeterminate);

    /**
     * The two setSound overloads differ only in whether a stream type is passed along with the
     * sound Uri.
     */
    NotificationBuilder setSound(Uri sound, int streamType);

    NotificationBuilder setSound(Uri sound);

    NotificationBuilder setLocalOnly(boolean b);

    NotificationBuilder setGroup(String group);

    NotificationBuilder setGroupSummary(boolean b);

    NotificationBuilder setSortKey(String sortKey);

    NotificationBuilder addExtras(Bundle extras);

    NotificationBuilder setExtras(Bundle extras);

    /**
     * Returns the Bundle instead of the builder, so this call cannot be chained like the setters
     * around it.
     */
    Bundle getExtras();

    NotificationBuilder addPerson(String uri);

    NotificationBuilder setCategory(String category);

    NotificationBuilder setVisibility(int visibility);

    NotificationBuilder setPublicVersion(Notification n);

    NotificationBuilder setCustomContentView(RemoteViews contentView);

    NotificationBuilder setCustomBigContentView(RemoteViews contentView);

    NotificationBuilder setCustomHeadsUpContentView(RemoteViews contentView);

    /**
     * Takes a NotificationCompat.Extender and returns the builder, so extenders fit into the same
     * call chain.
     */
    NotificationBuilder extend(NotificationCompat.Extender extender);

    /**
     * Ends the chain by returning a Notification instead of the builder.
     */
    Notification build();
}
