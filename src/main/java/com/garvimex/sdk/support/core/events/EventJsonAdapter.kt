/*
 * Moshi adapter that turns each AnalyticsEvent subtype into a map with a "Name" string and an
 * "Extras" map of details, one fixed shape per subtype; decoding is not supported. Most extras
 * come from event properties, but some are fixed, such as ShareType.CAMERA_SHARE for flashlight
 * taps and "In-App" as the source for session end, pause and resume.
 */
package com.garvimex.sdk.support.core.events

import app.analytics.AnalyticsEvent
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import app.remote.ShareType

@Suppress("MaxLineLength")
internal class EventJsonAdapter {

    @FromJson
    fun fromJson(map: Map<String, Any>): AnalyticsEvent {
        // Any attempt to decode an event through this adapter throws, so it serves only for
        // writing.
        throw UnsupportedOperationException()
    }

    /**
     * Extras hold between one key ("Which") and three keys depending on the subtype, so readers
     * cannot rely on a fixed set.
     */
    @ToJson
    fun toJson(event: AnalyticsEvent): Map<String, Any> {
        // This when is used as an expression with no else branch, so it must cover every
        // AnalyticsEvent subtype; adding a subtype will not compile until a mapping is added here.
        return when (event) {
            is AnalyticsEvent.SessionActionEvent -> mapOf(
                "Name" to "Mivilin terms button tapped",
                "Extras" to mapOf("Which" to event.which, "Action" to event.action)
            )

            is AnalyticsEvent.SessionStartedEvent -> mapOf(
                "Name" to "Mivilin terms read button tapped",
                "Extras" to mapOf("Which" to event.which)
            )

            is AnalyticsEvent.SessionTypeEvent -> mapOf(
                "Name" to "Mivilin share button tapped",
                "Extras" to mapOf("Which" to event.which)
            )

            is AnalyticsEvent.FlashlightTapped -> mapOf(
                "Name" to "Mivilin flashlight tapped",
                "Extras" to mapOf(
                    "Which" to ShareType.CAMERA_SHARE,
                    "Action" to event.action
                )
            )

            is AnalyticsEvent.PermissionEvent -> mapOf(
                "Name" to "Permission requested",
                "Extras" to mapOf(
                    "Which" to event.which,
                    "From" to event.which,
                    "Result" to event.result
                )
            )

            is AnalyticsEvent.SessionEnded -> mapOf(
                "Name" to "Mivilin session ended",
                "Extras" to mapOf(
                    "Which" to event.which,
                    "Who" to event.who,
                    "From" to "In-App"
                )
            )

            is AnalyticsEvent.SessionPaused -> mapOf(
                "Name" to "Mivilin session paused",
                "Extras" to mapOf(
                    "Which" to event.which,
                    "Who" to event.who,
                    "From" to "In-App"
                )
            )

            is AnalyticsEvent.SessionResumed -> mapOf(
                "Name" to "Mivilin session resumed",
                "Extras" to mapOf(
                    "Which" to event.which,
                    "Who" to event.who,
                    "From" to "In-App"
                )
            )

            is AnalyticsEvent.SessionStarted -> mapOf(
                "Name" to "Mivilin session started",
                "Extras" to mapOf("Which" to event.which)
            )

            is AnalyticsEvent.WaitingForAnalyst -> mapOf(
                "Name" to "Mivilin waiting for analyst",
                "Extras" to mapOf("Which" to event.which)
            )
        }
    }
}
