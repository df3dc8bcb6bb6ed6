/*
 * Hosts the camera pre-screen by wiring an InstructionsView to a PermissionFlowController. Taps on
 * the view feed the flow, and the flow pushes states back to the view. The flow's events become
 * navigation to the camera session, a system permission request, or the app settings. Listeners
 * are attached in onStart and cleared in onStop. Both onResume and onRequestPermissionsResult feed
 * the actual camera permission check to the flow.
 */
package b0

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.broadcast.EventBroadcaster
import app.init.ZaltaRoManager
import app.prefs.AppStorage
import flow.FlowEvent
import flow.FlowState
import instructions.InstructionsView
import navigation.FragmentNavigator
import permission.PermissionFlow
import permission.PermissionFlowController
import permission2.CameraPermissionHelper

/**
 * The camera pre-screen: explains the camera share and gets the camera permission before the
 * camera session starts.
 */
class PrimaryScreenFragment : Fragment() {
    private lateinit var flow: PermissionFlow
    private lateinit var permissionHelper: CameraPermissionHelper
    private lateinit var navigator: FragmentNavigator
    private lateinit var view: InstructionsView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flow starts from FlowState.IdleState(false). Everything here needs the fragment
        // attached, because requireContext and requireActivity throw before that.
        flow = PermissionFlowController(EventBroadcaster(requireContext().applicationContext), FlowState.IdleState(false))
        permissionHelper = CameraPermissionHelper(this, AppStorage(requireActivity().application))
        navigator = FragmentNavigator(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A new view is built on each onCreateView, with the appName read from the ZaltaRoManager
        // holder's instance.
        view = InstructionsView(requireContext(), ZaltaRoManager.ZaltaRoManagerHolder.getInstance().appName)
        return view
    }

    override fun onStart() {
        super.onStart()
        // These method references are bound to the current flow; they are set only while the
        // fragment is started, since onStop sets each one back to null.
        view.startButtonTapsObserver = flow::requestPermission
        view.settingsButtonTapsObserver = flow::confirmRationale
        view.dialogDismissalsObserver = flow::dismissRationale
        flow.setStateListener(view::updateState)
        flow.setEventListener { event ->
            when (event) {
                FlowEvent.PermissionGranted -> navigator.showCameraSession()
                // A denial leads to the system request. Its answer returns through
                // onRequestPermissionsResult with REQUEST_CAMERA_CODE.
                FlowEvent.PermissionDenied -> permissionHelper.requestPermissions(REQUEST_CAMERA_CODE, Manifest.permission.CAMERA)
                FlowEvent.ShowRationale -> navigator.openAppSettings()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Also picks up a permission granted in the app settings.
        flow.onPermissionResult(permissionHelper.checkCameraPermission())
    }

    override fun onStop() {
        // Detached before super.onStop, so flow events and states reach no stopped fragment until
        // onStart attaches them again.
        flow.setEventListener(null)
        flow.setStateListener(null)
        view.startButtonTapsObserver = null
        view.settingsButtonTapsObserver = null
        view.dialogDismissalsObserver = null
        super.onStop()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CAMERA_CODE && permissions.isNotEmpty()) {
            // Every returned permission is recorded as requested, passed as the first plus the
            // rest; with one permission, 1..0 is an empty slice. The flow is then fed the live
            // camera check, not grantResults.
            permissionHelper.markPermissionsRequested(permissions[0], *permissions.sliceArray(1..permissions.lastIndex))
            flow.onPermissionResult(permissionHelper.checkCameraPermission())
        }
    }

    companion object {
        /**
         * Only results carrying this code are handled in onRequestPermissionsResult.
         */
        private const val REQUEST_CAMERA_CODE = 1012
    }
}
