package flow

/**
 * Where the camera pre-screen's permission flow stands.
 */
sealed class FlowState {
    /** No request can be made; [hasRationale] asks for the dialog that leads to the app settings. */
    data class IdleState(val hasRationale: Boolean) : FlowState() {
        fun shouldShowDialog() = hasRationale
    }

    /** The permission is granted, or can be asked for; [hasRationale] marks a request in flight. */
    data class RequestingState(val isGranted: Boolean, val hasRationale: Boolean) : FlowState()
}
