/*
 * Defines the closed set of events reported to the host app. Each subclass is a data class
 * carrying the session type and, where relevant, the user's consent answer, the flashlight toggle,
 * the permission result or the role that acted. Because the class is sealed, a when over
 * AnalyticsEvent can cover every case without an else.
 */
package app.analytics

import app.choice.ConsentChoice
import app.choice.ToggleState
import app.choice.UserRole
import app.remote.ShareType
import permission2.PermissionState

/**
 * The events sent to the host app; EventJsonAdapter writes each one.
 */
sealed class AnalyticsEvent {
    data class SessionActionEvent(val which: ShareType, val action: ConsentChoice) : AnalyticsEvent()
    data class SessionStartedEvent(val which: ShareType) : AnalyticsEvent()
    data class SessionTypeEvent(val which: ShareType) : AnalyticsEvent()
    data class FlashlightTapped(val action: ToggleState) : AnalyticsEvent()
    data class PermissionEvent(val which: ShareType, val result: PermissionState) : AnalyticsEvent()
    /**
     * who records which UserRole ended the session; SessionPaused and SessionResumed carry the
     * same pair.
     */
    data class SessionEnded(val which: ShareType, val who: UserRole) : AnalyticsEvent()
    data class SessionPaused(val which: ShareType, val who: UserRole) : AnalyticsEvent()
    data class SessionResumed(val which: ShareType, val who: UserRole) : AnalyticsEvent()
    data class SessionStarted(val which: ShareType) : AnalyticsEvent()
    data class WaitingForAnalyst(val which: ShareType) : AnalyticsEvent()
}
