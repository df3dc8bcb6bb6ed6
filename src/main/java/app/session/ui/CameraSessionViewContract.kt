package app.session.ui

import com.mivilin.rescuesdk.api.ext.CameraStreamView

/**
 * The camera session screen's taps and the view the stream renders into.
 */
internal interface CameraSessionViewContract {
    var cancelButtonTapsObserver: (() -> Unit)?
    var pauseResumeButtonTapsObserver: (() -> Unit)?
    var flashlightButtonTapsObserver: (() -> Unit)?
    var endButtonTapsObserver: (() -> Unit)?
    var errorOkayTapsObserver: (() -> Unit)?
    val cameraStreamView: CameraStreamView
}
