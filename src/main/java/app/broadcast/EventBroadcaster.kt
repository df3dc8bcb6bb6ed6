/*
 * Serializes an analytics event to JSON with a Moshi adapter and sends it as an Intent extra in a
 * broadcast.
 */
package app.broadcast

import android.content.Context
import android.content.Intent
import app.analytics.AnalyticsEvent
import app.config.MoshiProvider
import com.garvimex.sdk.support.GarviMexSupport

class EventBroadcaster(private val appContext: Context) : EventsGateway {
  override fun broadcastEvent(event: AnalyticsEvent) {
    GarviMexSupport.ACTION_EVENT.also { action ->
      Intent(action).also {
        it.putExtra(
          GarviMexSupport.EXTRA_EVENT,
          MoshiProvider.getMoshi().adapter(AnalyticsEvent::class.java).toJson(event))
        // Setting the package limits delivery to receivers inside this app.
        it.setPackage(appContext.packageName)
        appContext.sendBroadcast(it)
      }
    }
  }
}
