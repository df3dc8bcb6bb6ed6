/*
 * Registers the high-importance "Remote Support" notification channel on Android O and later,
 * using localized title and description strings taken from the application resources.
 */
package app.notification

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationManagerCompat

@RequiresApi(Build.VERSION_CODES.O)
internal class OreoChannelCreator(
    app: Application
) : BaseChannelCreator(app) {
    private val notificationManager = NotificationManagerCompat.from(app)

    override fun createChannel(titleResId: Int, descriptionResId: Int) {
        val title = app.getString(titleResId)
        val description = app.getString(descriptionResId)

        // The id must equal the one BaseChannelCreator.buildNotification posts to; creating a
        // channel whose id already exists only updates its name and description.
        NotificationChannel("Remote Support", title, NotificationManager.IMPORTANCE_HIGH)
            .also { it.description = description }
            .let { notificationManager.createNotificationChannel(it) }
    }
}
