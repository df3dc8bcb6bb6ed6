/*
 * Camera permission flow steps. Two listeners receive FlowState changes and FlowEvent commands,
 * while the other calls feed in requests, system results and the rationale dialog's answers.
 */
package permission

import flow.FlowEvent
import flow.FlowState
import permission2.PermissionState

/**
 * The camera pre-screen's permission steps, run by PermissionFlowController.
 */
interface PermissionFlow {
    fun setStateListener(listener: ((FlowState) -> Unit)?)
    fun setEventListener(listener: ((FlowEvent) -> Unit)?)
    fun requestPermission()
    fun onPermissionResult(permissionState: PermissionState)
    fun dismissRationale()
    fun confirmRationale()
}
