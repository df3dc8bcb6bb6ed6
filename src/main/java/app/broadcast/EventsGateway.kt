/*
 * A single-method sink through which presenters hand off each AnalyticsEvent.
 */
package app.broadcast

import app.analytics.AnalyticsEvent

interface EventsGateway {
    fun broadcastEvent(event: AnalyticsEvent)
}
