/*
 * Configures a caller-supplied NotificationCompat.Builder as an ongoing, high-priority
 * notification. Tapping it opens ZaltaRoActivity. The title and body come from string resources.
 * The PendingIntent flags come from an overridable method, so a subclass can change them without
 * touching the rest of the setup.
 */
package app.flags

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.garvimex.sdk.support.R
import com.garvimex.sdk.support.remote.ui.ZaltaRoActivity

/**
 * Builds the persistent notification that reopens ZaltaRoActivity while a remote support
 * session is running.
 */
internal open class ZaltaRoNotifications {
    /**
     * Mutates the given builder in place and returns nothing, so the caller still builds and posts
     * the notification.
     */
    fun configureForegroundNotification(context: Application, builder: NotificationCompat.Builder) {
        val contentText =
            context.resources.getString(R.string.pocket_geek_support_remote_support_foreground_notification_content)
        val title =
            context.resources.getString(R.string.pocket_geek_support_remote_support_foreground_notification_title)
        // BigTextStyle repeats the content text so the full message shows when the notification is
        // expanded.
        val style = NotificationCompat.BigTextStyle()
        style.bigText(contentText)
        val intent = Intent(context, ZaltaRoActivity::class.java)
        // A fixed request code with FLAG_UPDATE_CURRENT means repeated calls update one
        // PendingIntent for the same intent instead of creating new ones.
        val pendingIntent = PendingIntent.getActivity(
            context,
            REMOTE_SUPPORT_NOTIFICATION_REQUEST_CODE,
            intent,
            getPendingIntentFlags()
        )
        // Ongoing with auto-cancel off keeps the notification after a tap. Setting only-alert-once
        // to false lets each update alert again.
        builder
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(R.drawable.ic_ptp_pocket_geek_mobile_small_icon)
            .setContentTitle(title)
            .setContentText(contentText)
            .setOnlyAlertOnce(false)
            .setAutoCancel(false)
            .setOngoing(true)
            .setStyle(style)
            .setContentIntent(pendingIntent)
    }

    /**
     * Open so subclasses can supply different PendingIntent flags.
     */
    open fun getPendingIntentFlags(): Int {
        return PendingIntent.FLAG_UPDATE_CURRENT
    }

    companion object {
        private const val REMOTE_SUPPORT_NOTIFICATION_REQUEST_CODE = 111222
    }
}
