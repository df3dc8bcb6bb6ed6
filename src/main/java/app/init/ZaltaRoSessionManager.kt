/*
 * Runs one remote support session on the rescue SDK. connect builds a factory with the chosen
 * streaming extension, creates a session, subscribes this object to the session's event bus and
 * connects with the pin. The @Subscribe handlers turn SDK events into SessionState updates or
 * SessionError reports for the registered SessionListeners. Both an error and DisconnectedEvent
 * stop camera rendering, clear the session, type, state and streaming client, and stop
 * ZaltaRoService. That service is started in the foreground only when a screen share connects.
 * pause, resume and the flash calls do nothing while the session or streaming client they need is
 * null.
 */
package app.init

import android.app.Application
import android.content.Intent

import androidx.core.content.ContextCompat

import app.notification.ChannelCreator
import app.remote.ShareType

import com.mivilin.rescuesdk.api.eventbus.Subscribe
import com.mivilin.rescuesdk.api.ext.CameraStreamView
import com.mivilin.rescuesdk.api.ext.CameraStreamingExtension
import com.mivilin.rescuesdk.api.ext.DeviceInfoExtension
import com.mivilin.rescuesdk.api.ext.DeviceScreenStreamingExtension
import com.mivilin.rescuesdk.api.session.Session
import com.mivilin.rescuesdk.api.session.SessionFactory
import com.mivilin.rescuesdk.api.session.config.SessionConfig
import com.mivilin.rescuesdk.api.session.event.ApiKeyAndPackageNameNotFromTheSameCompanyEvent
import com.mivilin.rescuesdk.api.session.event.ApiKeyDisabledEvent
import com.mivilin.rescuesdk.api.session.event.ApiKeyDoesNotExistEvent
import com.mivilin.rescuesdk.api.session.event.ApiKeyMissingEvent
import com.mivilin.rescuesdk.api.session.event.ChannelAndApiKeyNotFromTheSameCompanyEvent
import com.mivilin.rescuesdk.api.session.event.ConnectedEvent
import com.mivilin.rescuesdk.api.session.event.ConnectingEvent
import com.mivilin.rescuesdk.api.session.event.ConnectionErrorEvent
import com.mivilin.rescuesdk.api.session.event.ConnectionStateEvent
import com.mivilin.rescuesdk.api.session.event.DisconnectedEvent
import com.mivilin.rescuesdk.api.session.event.DisconnectingEvent
import com.mivilin.rescuesdk.api.session.event.ExpiredPinCodeEvent
import com.mivilin.rescuesdk.api.session.event.GeneralErrorEvent
import com.mivilin.rescuesdk.api.session.event.InvalidPinCodeEvent
import com.mivilin.rescuesdk.api.session.event.InvalidPinCodeForSessionTypeEvent
import com.mivilin.rescuesdk.api.session.event.NetworkErrorEvent
import com.mivilin.rescuesdk.api.session.event.NoSuchChannelEvent
import com.mivilin.rescuesdk.api.session.event.NoSuchCompanyEvent
import com.mivilin.rescuesdk.api.session.event.NoTechnicianAvailableEvent
import com.mivilin.rescuesdk.api.session.event.NoTechnicianLicenseEvent
import com.mivilin.rescuesdk.api.session.event.PackageNameMissingEvent
import com.mivilin.rescuesdk.api.session.event.PinCodeAndApiKeyNotFromTheSameCompanyEvent
import com.mivilin.rescuesdk.api.session.event.ReconnectingEvent
import com.mivilin.rescuesdk.api.session.event.ReconnectingFailedEvent
import com.mivilin.rescuesdk.api.session.event.SessionClosedByTechEvent
import com.mivilin.rescuesdk.api.session.event.SessionClosedByUserEvent
import com.mivilin.rescuesdk.api.session.event.SessionHoldEvent
import com.mivilin.rescuesdk.api.session.event.UnsupportedVersionEvent
import com.mivilin.rescuesdk.api.session.event.WaitingForTechnicianEvent
import com.mivilin.rescuesdk.api.streaming.StreamingClient
import com.mivilin.rescuesdk.api.streaming.camera.event.CameraStreamingStartedEvent
import com.mivilin.rescuesdk.api.streaming.camera.event.CameraUnableToStartEvent
import com.mivilin.rescuesdk.api.streaming.camera.event.FlashlightAvailableEvent
import com.mivilin.rescuesdk.api.streaming.camera.event.FlashlightEvent
import com.mivilin.rescuesdk.api.streaming.camera.event.FlashlightUnavailableEvent
import com.mivilin.rescuesdk.api.streaming.display.event.DisplayStreamingStartedEvent
import com.mivilin.rescuesdk.api.streaming.event.StreamingEvent
import com.garvimex.sdk.support.R
import com.garvimex.sdk.support.remote.gateway.service.ZaltaRoService

internal class ZaltaRoSessionManager(
    private val app: Application,
    private val sessionFactory: () -> SessionFactory,
    private val notificationsGateway: ChannelCreator,
    val appName: String,
    private val apiKey: String,
     val termsOfServiceUrl: String
) : ZaltaRoManager {
    /**
     * Set by connect and cleared on teardown. ConnectedEvent reads it to decide whether to start
     * the foreground service.
     */
    var sessionType: ShareType? = null
        private set
    /**
     * Null until the create callback in connect runs, and null again after teardown. Every call
     * made through it uses ?., so those calls then do nothing.
     */
    private var session: Session? = null
    /**
     * Holds the last state sent to listeners and is replayed to each new listener. Null means
     * there is nothing to replay.
     */
    private var state: SessionState? = null
    /**
     * Only CameraStreamingStartedEvent sets this, so pause and resume act during a camera share
     * only.
     */
    private var streamingClient : StreamingClient? = null
    /**
     * Because this is a set, adding the same listener twice registers it once.
     */
    private val listeners = mutableSetOf<SessionListener>()
    /**
     * Records that startRendering was called, so that teardown knows to call stopRendering.
     */
    private var rendering = false

    /**
     * The replay happens before the listener joins the set. For example, a listener added while
     * the state is CONNECTED gets CONNECTED once and after that only later changes.
     */
    fun addListener(listener: SessionListener) {
        if (state != null) {
            listener.onSessionStateChanged(state!!)
        }
        listeners.add(listener)
    }

    fun removeListener(listener: SessionListener) {
        listeners.remove(listener)
    }

    fun startRendering(cameraStreamView: CameraStreamView) {
        // The flag is set even when there is no session or camera extension yet. In that case the
        // rendering call itself is skipped.
        rendering = true
        session?.getExtension(CameraStreamingExtension::class.java)?.startRendering(cameraStreamView)
    }

    override fun pause() {
        streamingClient?.pause()
    }

    override fun resume() {
        streamingClient?.resume()
    }

    override fun flashOn() {
        session?.getExtension(CameraStreamingExtension::class.java)?.flashOn()
    }

    override fun flashOff() {
        session?.getExtension(CameraStreamingExtension::class.java)?.flashOff()
    }

    /**
     * Listeners are called over a copy of the set, so one of them may remove itself inside
     * onSessionError. Teardown comes after notifying, so sessionType is still readable during the
     * callbacks. stopService is called even if the service was never started.
     */
    private fun notifyError(error: SessionError) {
        for (listener in listeners.toList()) {
            listener.onSessionError(error)
        }
        if (rendering) {
            rendering = false
            session?.getExtension(CameraStreamingExtension::class.java)?.stopRendering()
        }
        rendering = false
        session = null
        sessionType = null
        state = null
        streamingClient = null
        val intent = Intent(app, ZaltaRoService::class.java)
        app.stopService(intent)
    }

    /**
     * This only asks the session to disconnect. State is cleared later, when DisconnectedEvent
     * arrives.
     */
    override fun disconnect() {
        session?.disconnect()
    }

    /**
     * The state is stored before listeners are called, so a listener added inside a callback gets
     * it replayed. The copy lets listeners remove themselves while being notified.
     */
    private fun setState(state: SessionState) {
        this.state = state
        for (listener in listeners.toList()) {
            listener.onSessionStateChanged(state)
        }
    }

    override fun connect(zaltaRoType: ShareType, pinCode: String) {
        // The channel is created before connecting, so it exists by the time ConnectedEvent starts
        // the foreground service.
        if (zaltaRoType == ShareType.SCREEN_SHARE) {
            notificationsGateway.createChannel(
                R.string.pocket_geek_support_remote_support_foreground_notification_channel_title,
                R.string.pocket_geek_support_remote_support_foreground_notification_channel_description,
            )
        }
        sessionType = zaltaRoType
        // Cleared so that a listener added while the new session starts up is not replayed the
        // previous session's state.
        state = null
        // The when is used as a value and has no else, so every ShareType must be listed here.
        val streamingExtension = when (zaltaRoType) {
            ShareType.SCREEN_SHARE -> DeviceScreenStreamingExtension::class.java
            ShareType.CAMERA_SHARE -> CameraStreamingExtension::class.java
        }
        // A factory keeps every extension it was given, so each session gets its own: one that
        // held both streaming extensions would fail to create a screen share after a camera share.
        val sessionFactory = this.sessionFactory()
        sessionFactory.useExtension(streamingExtension)
        sessionFactory.useExtension(DeviceInfoExtension::class.java)
        // The new session reaches this class only through this callback, and session is not set
        // until the callback runs.
        sessionFactory.create(app, apiKey) { newSession ->
            session = newSession
            // Subscribing before connect means the handlers are in place before the connection
            // starts raising events.
            newSession.eventBus.add(this)
            newSession.connect(SessionConfig.createWithPinCode(pinCode))
        }
    }

    @Subscribe
    @Suppress("UNUSED")
    fun onCameraUnableToStartEvent(event: CameraUnableToStartEvent) {
        // A camera that cannot start ends the session through notifyError.
        notifyError(SessionError.CAMERA_UNABLE_TO_START)
    }

    @Subscribe
    @Suppress("COMPLEX_METHOD", "UNUSED")
    fun onConnectionErrorEvent(event: ConnectionErrorEvent) {
        // Each known error subtype maps to its own SessionError, and any other
        // ConnectionErrorEvent becomes UNKNOWN_ERROR. Every branch tears the session down.
        when (event) {
            is ApiKeyAndPackageNameNotFromTheSameCompanyEvent -> {
                notifyError(SessionError.API_KEY_AND_PACKAGE_NAME_NOT_FROM_THE_SAME_COMPANY)
            }
            is ApiKeyDisabledEvent -> {
                notifyError(SessionError.API_KEY_DISABLED)
            }
            is ApiKeyDoesNotExistEvent -> {
                notifyError(SessionError.API_KEY_DOES_NOT_EXIST)
            }
            is ApiKeyMissingEvent -> {
                notifyError(SessionError.API_KEY_MISSING)
            }
            is ChannelAndApiKeyNotFromTheSameCompanyEvent -> {
                notifyError(SessionError.CHANNEL_AND_API_KEY_NOT_FROM_THE_SAME_COMPANY)
            }
            is ExpiredPinCodeEvent -> {
                notifyError(SessionError.EXPIRED_PIN_CODE)
            }
            is GeneralErrorEvent -> {
                notifyError(SessionError.GENERAL_CONNECTION_ERROR)
            }
            is InvalidPinCodeEvent -> {
                notifyError(SessionError.INVALID_PIN_CODE)
            }
            is InvalidPinCodeForSessionTypeEvent -> {
                notifyError(SessionError.INVALID_PIN_CODE_FOR_SESSION_TYPE)
            }
            is NetworkErrorEvent -> {
                notifyError(SessionError.NETWORK_ERROR)
            }
            is NoSuchChannelEvent -> {
                notifyError(SessionError.NO_SUCH_CHANNEL)
            }
            is NoSuchCompanyEvent -> {
                notifyError(SessionError.NO_SUCH_COMPANY)
            }
            is NoTechnicianAvailableEvent -> {
                notifyError(SessionError.NO_TECHNICIAN_AVAILABLE)
            }
            is NoTechnicianLicenseEvent -> {
                notifyError(SessionError.NO_TECHNICIAN_LICENSE)
            }
            is PackageNameMissingEvent -> {
                notifyError(SessionError.PACKAGE_NAME_MISSING)
            }
            is PinCodeAndApiKeyNotFromTheSameCompanyEvent -> {
                notifyError(SessionError.PIN_CODE_AND_API_KEY_NOT_FROM_SAME_COMPANY)
            }
            is UnsupportedVersionEvent -> {
                notifyError(SessionError.UNSUPPORTED_VERSION)
            }
            else -> {
                notifyError(SessionError.UNKNOWN_ERROR)
            }
        }
    }

    @Subscribe
    @Suppress("COMPLEX_METHOD", "LONG_METHOD", "UNUSED")
    fun onConnectionStateEvent(event: ConnectionStateEvent) {
        // The when is a statement, so a ConnectionStateEvent subtype that is not listed is ignored
        // and leaves state unchanged.
        when (event) {
            is ConnectingEvent -> {
                setState(SessionState.CONNECTING)
            }
            is ConnectedEvent -> {
                // Only a screen share runs ZaltaRoService in the foreground. For a camera share
                // nothing is started.
                if (sessionType == ShareType.SCREEN_SHARE) {
                    Intent(app, ZaltaRoService::class.java).let {
                        ContextCompat.startForegroundService(app, it)
                    }
                }
                setState(SessionState.CONNECTED)
            }
            is DisconnectingEvent -> {
                val intent = Intent(app, ZaltaRoService::class.java)
                // The service is stopped as soon as disconnecting begins, ahead of
                // DisconnectedEvent.
                app.stopService(intent)
                setState(SessionState.DISCONNECTING)
            }
            is DisconnectedEvent -> {
                val intent = Intent(app, ZaltaRoService::class.java)
                app.stopService(intent)
                // DISCONNECTED reaches the current listeners before state is cleared, so a
                // listener added afterwards gets no replay. No error is reported on this path.
                setState(SessionState.DISCONNECTED)
                if (rendering) {
                    rendering = false
                    session?.getExtension(CameraStreamingExtension::class.java)?.stopRendering()
                }
                rendering = false
                session = null
                sessionType = null
                state = null
                streamingClient = null
            }
            is ReconnectingEvent -> {
                setState(SessionState.RECONNECTING)
            }
            is ReconnectingFailedEvent -> {
                // A failed reconnect is reported as an error rather than a state, so it also tears
                // the session down.
                notifyError(SessionError.RECONNECTING_FAILED)
            }
            is SessionClosedByTechEvent -> {
                setState(SessionState.SESSION_CLOSED_BY_TECHNICIAN)
            }
            is SessionClosedByUserEvent -> {
                setState(SessionState.SESSION_CLOSED_BY_USER)
            }
            is SessionHoldEvent -> {
                setState(SessionState.SESSION_ON_HOLD)
            }
            is WaitingForTechnicianEvent -> {
                setState(SessionState.WAITING_FOR_TECHNICIAN)
            }
        }
    }

    @Subscribe
    @Suppress("UNUSED")
    fun onFlashlightEvent(event: FlashlightEvent) {
        // Availability is not stored, so a listener added later does not learn the current
        // flashlight status.
        when (event) {
            is FlashlightAvailableEvent -> {
                for (listener in listeners) {
                    listener.onAvailabilityChanged(AvailabilityStatus.AVAILABLE)
                }
            }
            is FlashlightUnavailableEvent -> {
                for (listener in listeners) {
                    listener.onAvailabilityChanged(AvailabilityStatus.UNAVAILABLE)
                }
            }
        }
    }

    @Subscribe
    @Suppress("UNUSED")
    fun onStreamingEvent(event: StreamingEvent) {
        when (event) {
            is CameraStreamingStartedEvent -> {
                // The client is kept for pause and resume. The display branch stores none, so
                // during a screen share pause and resume do nothing.
                streamingClient = event.streamingClient
                setState(SessionState.CAMERA_STREAMING_STARTED)
            }
            is DisplayStreamingStartedEvent -> {
                setState(SessionState.DISPLAY_STREAMING_STARTED)
            }
        }
    }
}
