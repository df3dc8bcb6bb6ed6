/*
 * Drives a camera permission flow as a state machine over FlowState, passing state changes to a
 * state listener and one-shot FlowEvents to an event listener. Each public method reads the
 * current state and may replace it, and every replacement notifies any state listener
 * synchronously. Events raised while no event listener is set are queued and delivered in order
 * once one is set. States are not queued; only the current state is replayed. Results that change
 * the outcome are broadcast as analytics events.
 */
package permission

import app.analytics.AnalyticsEvent
import app.broadcast.EventsGateway
import flow.FlowEvent
import flow.FlowState
import permission2.PermissionState
import app.remote.ShareType
import java.util.ArrayDeque
import java.util.Queue

class PermissionFlowController(private val eventsGateway: EventsGateway,
                               initialState: FlowState) : PermissionFlow {

    /**
     * Holds, first in first out, the events raised while eventListener is null, until
     * setEventListener drains them.
     */
    private val pendingEvents: Queue<FlowEvent> = ArrayDeque()

    private var stateListener: ((FlowState) -> Unit)? = null

    private var state: FlowState = initialState
        set(value) {
            field = value
            stateListener?.invoke(value)
        }

    /**
     * The new listener first receives the current state, so it starts from the present state
     * before later changes.
     */
    override fun setStateListener(listener: ((FlowState) -> Unit)?) {
        listener?.invoke(state)
        stateListener = listener
    }

    private var eventListener: ((FlowEvent) -> Unit)? = null

    // Delivers the events queued while no listener was set
    override fun setEventListener(listener: ((FlowEvent) -> Unit)?) {
        // Passing null only detaches the listener, and queued events wait for a non-null one.
        if (listener != null) {
            var pendingEvent: FlowEvent?
            do {
                pendingEvent = pendingEvents.poll()
                pendingEvent?.let {
                    listener.invoke(it)
                }
            } while (pendingEvent != null)
        }

        eventListener = listener
    }

    override fun requestPermission() {
        val state = state
        when (state) {
            is FlowState.RequestingState -> {
                // For example, RequestingState(true, true) becomes (true, false) and emits
                // PermissionGranted, while (true, false) only emits the event.
                if (state.isGranted) {
                    if (state.hasRationale) {
                        this.state = FlowState.RequestingState(true, false)
                    }

                    eventListener.let {
                        if (it != null) {
                            it(FlowEvent.PermissionGranted)
                        } else {
                            pendingEvents.add(FlowEvent.PermissionGranted)
                        }
                    }
                } else if (!state.hasRationale) {
                    // A denial with no rationale yet sets hasRationale and emits PermissionDenied.
                    // If the rationale is already set, the request does nothing.
                    this.state = FlowState.RequestingState(false, true)
                    eventListener.let {
                        if (it != null) {
                            it(FlowEvent.PermissionDenied)
                        } else {
                            pendingEvents.add(FlowEvent.PermissionDenied)
                        }
                    }
                }
            }
            is FlowState.IdleState -> if (!state.hasRationale) {
                // In idle, a request only raises the rationale flag, and repeated requests change
                // nothing.
                this.state = FlowState.IdleState(true)
            }
            else -> {}
        }
    }

    override fun onPermissionResult(permissionState: PermissionState) {
        val state = state
        when (state) {
            is FlowState.RequestingState -> when (permissionState) {
                PermissionState.GRANTED -> {
                    // A duplicate GRANTED for state (true, false) returns early, with no broadcast
                    // and no state change.
                    if (!state.isGranted || state.hasRationale) {
                        eventsGateway.broadcastEvent(AnalyticsEvent.PermissionEvent(ShareType.CAMERA_SHARE,
                                permissionState))
                    } else {
                        return
                    }

                    this.state = FlowState.RequestingState(true, false)
                    if (state.hasRationale) {
                        eventListener.let {
                            if (it != null) {
                                it(FlowEvent.PermissionGranted)
                            } else {
                                pendingEvents.add(FlowEvent.PermissionGranted)
                            }
                        }
                    }
                }
                PermissionState.DENIED -> {
                    // A DENIED for state (false, false) is ignored in the same way.
                    if (state.isGranted || state.hasRationale) {
                        eventsGateway.broadcastEvent(AnalyticsEvent.PermissionEvent(ShareType.CAMERA_SHARE,
                                permissionState))
                    } else {
                        return
                    }

                    this.state = FlowState.RequestingState(false, false)
                }
                PermissionState.DENIED_INDEFINITELY -> {
                    eventsGateway.broadcastEvent(AnalyticsEvent.PermissionEvent(ShareType.CAMERA_SHARE, permissionState))
                    // A permanent denial returns to idle without a rationale and emits no event.
                    this.state = FlowState.IdleState(false)
                }
                else -> {}
            }
            is FlowState.IdleState -> when (permissionState) {
                // From idle, results move straight to requesting, with no analytics and no events.
                PermissionState.GRANTED -> this.state = FlowState.RequestingState(true, false)
                PermissionState.DENIED -> this.state = FlowState.RequestingState(false, false)
                else -> {}
            }
            else -> {}
        }
    }

    override fun dismissRationale() {
        val state = state
        if (state !is FlowState.IdleState) {
            return
        }

        // Dismissing only clears the rationale flag and emits nothing.
        if (state.hasRationale) {
            this.state = (FlowState.IdleState(false))
        }
    }

    override fun confirmRationale() {
        val state = state
        if (state !is FlowState.IdleState) {
            return
        }

        if (!state.hasRationale) {
            return
        }

        // Confirming clears the flag and emits ShowRationale, which is queued if no event listener
        // is set.
        this.state = (FlowState.IdleState(false))
        eventListener.let {
            if (it != null) {
                it(FlowEvent.ShowRationale)
            } else {
                pendingEvents.add(FlowEvent.ShowRationale)
            }
        }
    }
}
