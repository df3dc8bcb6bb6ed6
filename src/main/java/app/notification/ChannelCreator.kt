/*
 * Declares the channel-creation contract and a factory that picks an implementation from the
 * device's SDK level.
 */
package app.notification

import android.app.Application
import android.os.Build

internal interface ChannelCreator {
    fun createChannel(titleResId: Int, descriptionResId: Int)

    object ChannelCreatorFactory {
        fun create(app: Application): BaseChannelCreator {
            return when {
                // Notification channels exist only from API 26 (Oreo), so older devices get the
                // base class that does nothing.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> OreoChannelCreator(app)
                else -> BaseChannelCreator(app)
            }
        }
    }
}
