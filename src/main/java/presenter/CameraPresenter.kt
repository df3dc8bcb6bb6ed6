/*
 * Turns user taps and session-manager callbacks into view states, analytics broadcasts and
 * navigation actions for a camera-sharing session. The current ViewState lives in one field, and
 * every change goes through updateState, which pushes it to the state listener. Navigation actions
 * go through emitEvent; they are queued while no event listener is set and handed over in order
 * once one is attached. Each user action first checks the current state and returns early when it
 * does not apply. Session callbacks are ignored entirely once an Error state has been reached.
 */
package presenter

import app.analytics.AnalyticsEvent.FlashlightTapped
import app.analytics.AnalyticsEvent.SessionEnded
import app.analytics.AnalyticsEvent.SessionPaused
import app.analytics.AnalyticsEvent.SessionResumed
import app.analytics.AnalyticsEvent.SessionStarted
import app.analytics.AnalyticsEvent.WaitingForAnalyst
import app.broadcast.EventsGateway
import app.choice.ToggleState
import app.choice.UserRole.ANALYST
import app.choice.UserRole.USER
import app.init.AvailabilityStatus
import app.init.ZaltaRoManager
import app.init.SessionError
import app.init.SessionError.CAMERA_UNABLE_TO_START
import app.init.SessionError.GENERAL_CONNECTION_ERROR
import app.init.SessionError.NETWORK_ERROR
import app.init.SessionError.RECONNECTING_FAILED
import app.init.SessionState
import app.init.SessionState.CAMERA_STREAMING_STARTED
import app.init.SessionState.CONNECTED
import app.init.SessionState.DISCONNECTED
import app.init.SessionState.DISCONNECTING
import app.init.SessionState.RECONNECTING
import app.init.SessionState.SESSION_CLOSED_BY_TECHNICIAN
import app.init.SessionState.SESSION_ON_HOLD
import app.init.SessionState.WAITING_FOR_TECHNICIAN
import app.navigation.NavigationAction
import app.navigation.ViewState
import app.remote.ShareType.CAMERA_SHARE
import java.util.ArrayDeque
import java.util.Queue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * flashlightAvailable starts as true and is only changed by onFlashlightStatus.
 */
class CameraPresenter(
    private val sessionManager: ZaltaRoManager,
    private val eventsGateway: EventsGateway,
    private val pin: String,
    initialState: ViewState,
    dispatcher: MainCoroutineDispatcher,
    private var flashlightAvailable: Boolean = true,
) : ZaltaRoPresenter {

    /**
     * The disconnect navigation is launched on this dispatcher, so with the main dispatcher passed
     * in it runs on the main thread.
     */
    private val dispatcher: CoroutineDispatcher = dispatcher

    /**
     * Time in milliseconds that Connecting stays on screen after DISCONNECTING before pin entry is
     * requested: 2000 ms.
     */
    private val delayMillis = 2000L

    private var state = initialState
    private var stateListener: ((ViewState) -> Unit)? = null
    private var eventListener: ((NavigationAction) -> Unit)? = null
    /**
     * FIFO buffer for navigation actions emitted while eventListener is null. It is drained by
     * setEventListener.
     */
    private val pendingEvents: Queue<NavigationAction> = ArrayDeque()
    /**
     * Mirrors the last flash command sent to the session manager, not a confirmed hardware state.
     */
    private var flashlightOn = false

    override fun onCancelButtonTapped() {
        // Cancel is honoured only from Stopped, Paused or Ready. The old session is disconnected
        // before the user returns to pin entry.
        if (state !in setOf(ViewState.Stopped, ViewState.Paused, ViewState.Ready)) {
            return
        }
        sessionManager.disconnect()
        emitEvent(NavigationAction.NavigateToPinEntry())
    }

    /**
     * Retry applies only to an Error state: the session is disconnected and the user goes back to
     * pin entry.
     */
    override fun onRetry() {
        if (state is ViewState.Error) {
            sessionManager.disconnect()
            emitEvent(NavigationAction.NavigateToPinEntry())
        }
    }

    /**
     * Connecting only starts from Stopped. The resulting progress comes back through
     * onSessionState.
     */
    override fun onStart() {
        if (state != ViewState.Stopped) {
            return
        }
        sessionManager.connect(CAMERA_SHARE, pin)
    }

    override fun onPauseToggle() {
        // Every state other than Streaming makes the toggle a no-op.
        val streaming = state as? ViewState.Streaming ?: return

        when {
            // A remote pause takes precedence over the user's own flag. For example,
            // Streaming(true, true, x) stays unchanged, so the user cannot resume while the
            // analyst holds the session.
            streaming.isPausedRemotely -> {
            }
            streaming.isPausedByUser -> {
                eventsGateway.broadcastEvent(SessionResumed(CAMERA_SHARE, USER))
                sessionManager.resume()
                updateState(
                    ViewState.Streaming(
                        isPausedByUser = false,
                        isPausedRemotely = false,
                        isFlashlightAvailable = flashlightAvailable,
                    ),
                )
            }
            else -> {
                eventsGateway.broadcastEvent(SessionPaused(CAMERA_SHARE, USER))
                sessionManager.pause()
                updateState(
                    ViewState.Streaming(
                        isPausedByUser = true,
                        isPausedRemotely = false,
                        isFlashlightAvailable = flashlightAvailable,
                    ),
                )
            }
        }
    }

    /**
     * The flash toggles only while streaming, unpaused and with the flashlight available.
     */
    override fun onFlashlightToggle() {
        if (state !is ViewState.Streaming) {
            return
        }
        if (flashlightAvailable.not()) {
            return
        }

        // The Streaming check above is what lets this cast succeed.
        val streaming = state as ViewState.Streaming

        if (streaming.isPausedByUser || streaming.isPausedRemotely) {
            return
        }

        when {
            flashlightOn -> {
                eventsGateway.broadcastEvent(FlashlightTapped(ToggleState.OFF))
                sessionManager.flashOff()
            }
            else -> {
                eventsGateway.broadcastEvent(FlashlightTapped(ToggleState.ON))
                sessionManager.flashOn()
            }
        }
        // The flag is flipped after the command, so the next tap sends the opposite command.
        flashlightOn = flashlightOn.not()
    }

    /**
     * Back uses the same allowed states as cancel. In any other state the press is ignored here.
     */
    override fun onBackPressed() {
        if (state in setOf(ViewState.Stopped, ViewState.Paused, ViewState.Ready)) {
            sessionManager.disconnect()
            emitEvent(NavigationAction.NavigateToPinEntry())
        }
    }

    /**
     * The current state is replayed at once, so a newly attached view renders without waiting for
     * the next change. Passing null only detaches the listener.
     */
    override fun setStateListener(listener: ((ViewState) -> Unit)?) {
        listener?.invoke(state)
        stateListener = listener
    }

    private fun emitEvent(action: NavigationAction) {
        when (val currentListener = eventListener) {
            null -> pendingEvents.add(action)
            else -> currentListener.invoke(action)
        }
    }

    /**
     * Queued actions are delivered in arrival order before the listener is stored. With a null
     * listener the queue is left untouched and keeps filling.
     */
    override fun setEventListener(listener: ((NavigationAction) -> Unit)?) {
        listener?.let {
            var event = pendingEvents.poll()
            while (event != null) {
                it.invoke(event)
                event = pendingEvents.poll()
            }
        }
        eventListener = listener
    }

    /**
     * Error is sticky: session updates cannot replace it, and only onRetry leads away from it.
     */
    override fun onSessionState(sessionState: SessionState) {
        if (state is ViewState.Error) {
            return
        }
        when (sessionState) {
            DISCONNECTING -> {
                updateState(ViewState.Connecting)

                // A fresh scope is created on each disconnect, not tied to any lifecycle. If no
                // listener is attached after the delay, the action is queued.
                CoroutineScope(dispatcher).launch {
                    delay(delayMillis)
                    emitEvent(NavigationAction.NavigateToPinEntry())
                }
            }
            CAMERA_STREAMING_STARTED -> {
                emitEvent(NavigationAction.Empty.INSTANCE)
                // The user's pause flag survives a stream restart, while a remote pause is
                // cleared: Streaming(true, true, x) becomes Streaming(true, false, x).
                updateState(
                    ViewState.Streaming(
                        isPausedByUser = (state as? ViewState.Streaming)?.isPausedByUser == true,
                        isPausedRemotely = false,
                        isFlashlightAvailable = flashlightAvailable,
                    ),
                )
            }
            RECONNECTING -> {
                // Paused is one of the states in which cancel and back are honoured.
                updateState(ViewState.Paused)
            }
            CONNECTED -> {
                eventsGateway.broadcastEvent(SessionStarted(CAMERA_SHARE))
                // A connect arriving mid-stream keeps the Streaming flags instead of dropping to
                // Ready.
                if (state !is ViewState.Streaming) {
                    updateState(ViewState.Ready)
                }
            }
            DISCONNECTED -> {
                // The flash is switched off on disconnect if the last command turned it on.
                if (flashlightOn) {
                    sessionManager.flashOff()
                }
                updateState(ViewState.Idle)
            }
            SESSION_ON_HOLD -> {
                eventsGateway.broadcastEvent(SessionPaused(CAMERA_SHARE, ANALYST))
                // A hold reached from a non-streaming state yields Streaming(false, true,
                // flashlightAvailable).
                updateState(
                    ViewState.Streaming(
                        isPausedByUser = (state as? ViewState.Streaming)?.isPausedByUser == true,
                        isPausedRemotely = true,
                        isFlashlightAvailable = flashlightAvailable,
                    ),
                )
            }
            // Only broadcast here; the view state is left as it is.
            SESSION_CLOSED_BY_TECHNICIAN -> {
                eventsGateway.broadcastEvent(SessionEnded(CAMERA_SHARE, ANALYST))
            }
            WAITING_FOR_TECHNICIAN -> {
                eventsGateway.broadcastEvent(WaitingForAnalyst(CAMERA_SHARE))
            }
            else -> { /* Ignore */ }
        }
    }

    /**
     * These four errors become an Error state that stays on screen until retry. Any other error
     * sends the user to pin entry with the error attached and leaves the state unchanged.
     */
    override fun onError(error: SessionError) {
        when (error) {
            CAMERA_UNABLE_TO_START,
            GENERAL_CONNECTION_ERROR,
            NETWORK_ERROR,
            RECONNECTING_FAILED,
            -> updateState(ViewState.Error(error))
            else -> emitEvent(NavigationAction.NavigateToPinEntry(error))
        }
    }

    override fun onFlashlightStatus(flashlightStatus: AvailabilityStatus) {
        // Any status other than AVAILABLE counts as unavailable.
        flashlightAvailable = flashlightStatus == AvailabilityStatus.AVAILABLE

        val current = state
        // Only a Streaming state is republished. Other states pick up the new flag the next time a
        // Streaming value is built.
        if (current is ViewState.Streaming) {
            updateState(
                ViewState.Streaming(
                    isPausedByUser = current.isPausedByUser,
                    isPausedRemotely = current.isPausedRemotely,
                    isFlashlightAvailable = flashlightAvailable,
                ),
            )
        }
    }

    override fun onEndButtonTapped() {
        // The end button ends the session only while streaming. Other states keep their session.
        if (state !is ViewState.Streaming) {
            return
        }
        eventsGateway.broadcastEvent(SessionEnded(CAMERA_SHARE, USER))
        sessionManager.disconnect()
    }

    /**
     * The single place where the state changes. The listener is called synchronously, even when
     * the new value equals the old one.
     */
    private fun updateState(state: ViewState) {
        this.state = state
        stateListener?.invoke(state)
    }
}
