/*
 * Runs an unbound Android service that moves itself to the foreground on each start command, using
 * a notification built from a channel gateway and a configuration that are both created in
 * onCreate.
 */
package com.garvimex.sdk.support.remote.gateway.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.flags.PendingIntentFlagsFactory
import app.flags.ZaltaRoNotifications
import app.notification.BaseChannelCreator
import app.notification.ChannelCreator.ChannelCreatorFactory

internal class ZaltaRoService : Service() {

    private lateinit var notificationsGateway: BaseChannelCreator
    private lateinit var notificationConfigurator: ZaltaRoNotifications

    override fun onCreate() {
        super.onCreate()
        notificationsGateway = ChannelCreatorFactory.create(application)
        notificationConfigurator = PendingIntentFlagsFactory.createFlags()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // onCreate always runs before this, so both lateinit fields are set; repeated starts reuse
        // the same notification id.
        startForeground(111222, notificationsGateway.buildNotification(notificationConfigurator))
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
