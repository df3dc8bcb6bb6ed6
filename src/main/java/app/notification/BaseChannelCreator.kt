/*
 * Creates no notification channel by default, and builds the foreground notification on the
 * "Remote Support" channel id after a ZaltaRoNotifications configurator fills in the builder.
 */
package app.notification

import android.app.Application
import android.app.Notification
import androidx.core.app.NotificationCompat
import app.flags.ZaltaRoNotifications

internal open class BaseChannelCreator(
    protected val app: Application
) : ChannelCreator {
    /**
     * This does nothing here; OreoChannelCreator overrides it to register the channel.
     */
    override fun createChannel(titleResId: Int, descriptionResId: Int) {
        // Do nothing
    }

    fun buildNotification(configurator: ZaltaRoNotifications): Notification =
        NotificationCompat.Builder(app, "Remote Support").also { builder ->
                configurator.configureForegroundNotification(app, builder)
            }
            .build()
}
