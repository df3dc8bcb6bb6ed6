package permission2

/**
 * The camera permission as CameraPermissionHelper reads it.
 */
enum class PermissionState {
    GRANTED,
    DENIED,
    /** Denied and the system will not ask again: only the app settings can grant it. */
    DENIED_INDEFINITELY,
}
