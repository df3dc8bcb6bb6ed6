/*
 * Turns session-manager callbacks into UI states and one-shot error events, and forwards UI
 * commands (start, end, user stop, error dismissal) to the session manager. Every state change
 * goes through setState, which stores the value and then pushes it to the state listener. Error
 * events go through emitEvent, which delivers them to the event listener or buffers them in a
 * queue until one is set. Analytics are sent through the events gateway at session milestones.
 * Delayed transitions run as coroutines on the given main dispatcher. Once the state is a Failure,
 * session-state callbacks are ignored.
 */
package app.session

import app.analytics.AnalyticsEvent
import app.broadcast.EventsGateway
import app.choice.UserRole
import app.init.ZaltaRoManager
import app.init.SessionError
import app.init.SessionState
import app.remote.ShareType
import app.state.AppState
import app.state.UiEvent
import java.util.ArrayDeque
import java.util.Queue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

typealias StateListener = (state: AppState) -> Unit
typealias EventListener = (event: UiEvent) -> Unit

/**
 * Mediates communication between ViewModel (i.e. presentation) and the Model (remote sessions).
 *
 */
class SessionCoordinator(
  private val sessionManager: ZaltaRoManager,
  private val eventsGateway: EventsGateway,
  private val pin: String,
  initialState: AppState,
  private val dispatcher: MainCoroutineDispatcher) : SessionPresenter {

  //region State
  private val stopDelayMs = 2000L

  private val disconnectDelayMs = 2000L

  var state = initialState
    private set

  private var stateListener: StateListener? = null

  private var eventListener: EventListener? = null
  //endregion

  private val pendingEvents: Queue<UiEvent> = ArrayDeque()

  /**
   * Acts only in Failure: it disconnects and emits an error event with a null error, but leaves
   * the state as Failure.
   */
  override fun onErrorDismissed() {
    if (state is AppState.Failure) {
      sessionManager.disconnect()

      println("$$$ Error okay tapped")
      emitEvent(UiEvent.ErrorEvent(null))
    }
  }

  override fun startSession() {
    // Starts only from Idle, so a repeated start while connecting or streaming opens no second
    // connection.
    if (state != AppState.Idle) return

    sessionManager.connect(ShareType.SCREEN_SHARE, pin)
  }

  override fun endSession() {
    // Ending is allowed only from Idle, Connecting or Streaming; in any other state the call does
    // nothing and emits no event.
    if (state == AppState.Idle || state == AppState.Connecting || state == AppState.Streaming) {
      sessionManager.disconnect()
      emitEvent(UiEvent.ErrorEvent(null))
    }
  }

  /**
   * Registering a listener replays the current state to it at once, so a newly attached view
   * starts in sync; null only detaches.
   */
  override fun setStateListener(listener: StateListener?) {
    this.stateListener = listener?.also { stateListener ->
      stateListener(state)
    }
  }

  override fun setEventListener(listener: EventListener?) {
    // The new listener receives every queued event in arrival order before it is stored; passing
    // null leaves the queue untouched.
    this.eventListener = listener?.also { eventListener ->
      while (true) {
        val event = pendingEvents.poll() ?: break
        eventListener(event)
      }
    }
  }

  override fun onSessionStateChanged(sessionState: SessionState) {
    // Failure is sticky here: once it is set, these callbacks neither change the state nor
    // broadcast analytics.
    if (state is AppState.Failure) return

    when (sessionState) {
      SessionState.CONNECTING -> setState(AppState.Connecting)
      SessionState.DISPLAY_STREAMING_STARTED -> {
        eventsGateway.broadcastEvent(AnalyticsEvent.SessionStarted(ShareType.SCREEN_SHARE))
        setState(AppState.Streaming)
        // After stopDelayMs (2000 ms), this coroutine sets Stopped without rechecking the state at
        // that time.
        CoroutineScope(dispatcher).launch {
          delay(stopDelayMs)

          dispatchStopped(AppState.Stopped)
        }
      }
      SessionState.DISCONNECTING -> setState(AppState.Waiting)
      SessionState.DISCONNECTED -> {
        setState(AppState.Reconnecting)

        // After disconnectDelayMs (2000 ms), it emits an error event with no error, delivered or
        // queued like any other.
        CoroutineScope(dispatcher).launch {
          delay(disconnectDelayMs)
          println("$$$ Received DISCONNECT event")
          emitEvent(UiEvent.ErrorEvent(null))
        }
      }
      SessionState.SESSION_ON_HOLD -> setState(AppState.Disconnected)
      SessionState.WAITING_FOR_TECHNICIAN -> {
        eventsGateway.broadcastEvent(AnalyticsEvent.WaitingForAnalyst(ShareType.SCREEN_SHARE))
      }
      SessionState.SESSION_CLOSED_BY_TECHNICIAN -> {
        eventsGateway.broadcastEvent(AnalyticsEvent.SessionEnded(ShareType.SCREEN_SHARE, UserRole.ANALYST))
      }
      else -> {}
    }
  }

  override fun onError(error: SessionError) {
    // Network, reconnect-failure and general connection errors become a Failure state; every other
    // error is sent as a one-shot event and leaves the state unchanged.
    when (error)  {
      SessionError.NETWORK_ERROR,
      SessionError.RECONNECTING_FAILED,
      SessionError.GENERAL_CONNECTION_ERROR -> {
        setState(AppState.Failure(error))
      }
      else -> {
        println("Calling emit side effect")
        emitEvent(UiEvent.ErrorEvent(error))
      }
    }
  }

  override fun onUserStopped() {
    // A user stop is recorded as a user-ended session and disconnects only from Stopped or
    // Disconnected.
    if (state == AppState.Stopped || state == AppState.Disconnected) {
      eventsGateway.broadcastEvent(AnalyticsEvent.SessionEnded(ShareType.SCREEN_SHARE, UserRole.USER))
      sessionManager.disconnect()
    }
  }

  //region Internal methods
  fun setState(newState: AppState) {
    // The state is stored before the listener runs, so a listener reading state sees the new
    // value.
    state = newState
    stateListener?.invoke(newState)
  }

  private fun dispatchStopped(stopped: AppState.Stopped) {
    setState(stopped)
  }

  // Delivers the event now, or queues it until an event listener is set
  private fun emitEvent(event: UiEvent.ErrorEvent) {
    eventListener?.let { it.invoke(event) } ?: pendingEvents.add(event)
  }
  //endregion
}
