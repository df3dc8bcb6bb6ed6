/*
 * Session lifecycle states passed to SessionListener.onSessionStateChanged, covering connecting,
 * streaming, hold and who closed the session.
 */
package app.init;

public enum SessionState {
    CAMERA_STREAMING_STARTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED,
    DISPLAY_STREAMING_STARTED,
    DISPLAY_STREAMING_STOPPED,
    RECONNECTING,
    SESSION_CLOSED_BY_TECHNICIAN,
    SESSION_CLOSED_BY_USER,
    SESSION_ON_HOLD,
    WAITING_FOR_TECHNICIAN;
}
