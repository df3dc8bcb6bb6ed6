package flow

/**
 * What the camera pre-screen must do next.
 */
sealed class FlowEvent {
    /** Go on to the camera session. */
    object PermissionGranted : FlowEvent()

    /** Ask the system for the camera permission. */
    object PermissionDenied : FlowEvent()

    /** Open the app settings, where the user can grant it. */
    object ShowRationale : FlowEvent()
}
