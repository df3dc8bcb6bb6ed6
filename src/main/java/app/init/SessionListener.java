/*
 * Receives availability changes, session state transitions and session errors through separate
 * callbacks.
 */
package app.init;

public interface SessionListener {
    void onAvailabilityChanged(AvailabilityStatus status);

    void onSessionStateChanged(SessionState state);

    void onSessionError(SessionError sessionError);
}
