/*
 * Works out a fragment's camera permission state and records which permissions have been
 * requested. A later check uses that record to tell a first-time denial from a permanent one.
 */
package permission2

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.prefs.AppStorage
import app.prefs.PersistenceGateway

class CameraPermissionHelper(
    private val fragment: Fragment,
    persistenceGateway: AppStorage
) {
    private val gateway: PersistenceGateway = persistenceGateway

    fun checkCameraPermission(): PermissionState =
        if (ContextCompat.checkSelfPermission(
                fragment.requireContext(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The order matters: a grant wins, then a shown rationale or a never-recorded request
            // gives DENIED. DENIED_INDEFINITELY is reachable only after markPermissionsRequested
            // has stored the camera key.
            PermissionState.GRANTED
        } else if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
            gateway.readPreference("have_requested_${Manifest.permission.CAMERA}_permission") == null
        ) {
            PermissionState.DENIED
        } else {
            PermissionState.DENIED_INDEFINITELY
        }

    fun requestPermissions(requestCode: Int, permission: String, vararg additionalPermissions: String) {
        // The required permission is placed first, followed by any extras.
        val permissions = listOf(permission, *additionalPermissions)
        fragment.requestPermissions(permissions.toTypedArray(), requestCode)
    }

    fun markPermissionsRequested(permission: String, vararg additionalPermissions: String) {
        val permissions = listOf(permission, *additionalPermissions)
        // Only the key's presence is read back, so the stored "true" value itself is never
        // inspected.
        permissions.forEach { permissionName ->
            gateway.writePreference(
                "have_requested_${permissionName}_permission",
                true.toString()
            )
        }
    }
}
