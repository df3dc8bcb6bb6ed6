/*
 * Service availability value passed to SessionListener.onAvailabilityChanged.
 */
package app.init;

public enum AvailabilityStatus {
    AVAILABLE,
    UNAVAILABLE;
}
