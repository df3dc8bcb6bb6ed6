/*
 * Renders a camera streaming session screen from a ViewState and passes button taps out to
 * callbacks that its owner assigns. The constructor inflates the layout and binds every view once.
 * After that, render is called for each new state and switches between a connection status panel
 * and the live stream with its controls; an error state opens a modal dialog instead. Taps leave
 * only through the nullable observer properties, so a tap whose observer is still null does
 * nothing.
 */
package app.session.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.init.SessionError
import app.navigation.ViewState
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mivilin.rescuesdk.api.ext.CameraStreamView
import com.garvimex.sdk.support.R

/**
 * Acts as a FrameLayout that holds the inflated session layout, and fills the contract's observer
 * and stream view members.
 */
internal class CameraSessionView(context: Context) : FrameLayout(context), CameraSessionViewContract {

    /**
     * Each observer is called with a safe call, so a tap that arrives before its property is
     * assigned is silently dropped.
     */
    override var cancelButtonTapsObserver: (() -> Unit)? = null
    override var pauseResumeButtonTapsObserver: (() -> Unit)? = null
    override var flashlightButtonTapsObserver: (() -> Unit)? = null
    override var endButtonTapsObserver: (() -> Unit)? = null
    /**
     * Called from the error dialog's positive button rather than from a view in the layout.
     */
    override var errorOkayTapsObserver: (() -> Unit)? = null

    private val pauseMessage: TextView
    private val pauseResumeButton: FloatingActionButton
    private val pauseResumeButtonLabel: TextView

    /**
     * Holds the stream control buttons; only the Streaming branch makes it visible.
     */
    private val controlButtonLayout: View

    private val flashlightButton: FloatingActionButton
    private val flashlightButtonLabel: TextView
    private val connectionLayout: ConstraintLayout
    private val connectionTitle: TextView
    private val connectionIcon: ImageView
    private val connectionCancelButton: MaterialButton

    override val cameraStreamView: CameraStreamView

    init {
        // Inflation must come first, because every findViewById below searches the views it adds
        // to this layout.
        View.inflate(context, R.layout.camera_session_view, this)

        cameraStreamView = findViewById(R.id.cameraStreamView)

        controlButtonLayout = findViewById(R.id.cameraStreamControlButtonLayout)
        pauseMessage = findViewById(R.id.pauseMessage)
        pauseResumeButton = findViewById(R.id.pauseResumeButton)
        pauseResumeButtonLabel = findViewById(R.id.pauseResumeButtonLabel)

        flashlightButton = findViewById(R.id.flashlightButton)
        flashlightButtonLabel = findViewById(R.id.flashlightButtonLabel)

        // Stays local because only its click listener is needed after setup.
        val endButton = findViewById<FloatingActionButton>(R.id.disconnectButton)

        // CENTER_CROP fills the whole view and crops the frame edges instead of leaving empty
        // bars.
        cameraStreamView.setScaleType(CameraStreamView.ScaleType.CENTER_CROP)

        pauseResumeButton.setOnClickListener {
            pauseResumeButtonTapsObserver?.invoke()
        }

        flashlightButton.setOnClickListener {
            flashlightButtonTapsObserver?.invoke()
        }

        endButton.setOnClickListener {
            endButtonTapsObserver?.invoke()
        }

        connectionLayout = findViewById(R.id.connectionLayout)
        connectionTitle = findViewById(R.id.connectionTitle)
        connectionIcon = findViewById(R.id.connectionIcon)
        connectionCancelButton = findViewById(R.id.connectionCancelButton)
        connectionCancelButton.setOnClickListener {
            cancelButtonTapsObserver?.invoke()
        }
    }

    /**
     * Every non-error branch sets the visibility of the stream, the controls and the connection
     * panel, so the result does not depend on the previous state. The Error branch changes none of
     * them, so the last rendered screen stays behind the dialog.
     */
    fun render(state: ViewState) {
        // Stopped and Paused both show the same connecting icon and text.
        if (state == ViewState.Stopped ||
            state == ViewState.Paused
        ) {
            cameraStreamView.visibility = View.GONE
            controlButtonLayout.visibility = View.GONE
            connectionLayout.visibility = View.VISIBLE

            connectionIcon.apply {
                setImageResource(R.drawable.ic_ptp_camera_connecting)

                contentDescription = resources.getString(
                    R.string.pocket_geek_support_connection_screen_connecting
                )
            }

            connectionTitle.setText(R.string.pocket_geek_support_connection_screen_connecting)

            // The cancel button stays visible and tappable here, while Idle and Connecting hide
            // it.
            connectionCancelButton.visibility = View.VISIBLE

            pauseMessage.visibility = View.GONE
        } else if (state == ViewState.Ready) {
            cameraStreamView.visibility = View.GONE
            controlButtonLayout.visibility = View.GONE
            connectionLayout.visibility = View.VISIBLE

            connectionIcon.apply {
                setImageResource(R.drawable.ic_ptp_camera_connected)

                contentDescription = resources.getString(
                    R.string.pocket_geek_support_connection_screen_connected
                )
            }

            connectionTitle.setText(R.string.pocket_geek_support_connection_screen_connected)

            connectionCancelButton.visibility = View.VISIBLE

            pauseMessage.visibility = View.GONE
        } else if (state is ViewState.Streaming) {
            connectionLayout.visibility = View.GONE

            cameraStreamView.visibility = View.VISIBLE

            // A remote pause takes precedence: with both flags true, the remote-pause text is
            // shown. With neither flag set, the text is empty and the view is hidden below.
            val pausedMessage = when {
                state.isPausedRemotely -> resources.getString(R.string.pocket_geek_support_camera_session_paused_remotely)
                state.isPausedByUser -> resources.getString(R.string.pocket_geek_support_camera_session_paused_by_user)
                else -> ""
            }

            pauseMessage.text = pausedMessage

            pauseMessage.visibility = if (state.isPausedByUser || state.isPausedRemotely) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // Label and icon depend only on isPausedByUser; when it is true they offer resume.
            val buttonState = if (state.isPausedByUser) {
                R.string.pocket_geek_support_camera_session_resume_button
            } else {
                R.string.pocket_geek_support_camera_session_pause_button
            }

            pauseResumeButton.apply {
                val label = resources.getString(buttonState)

                contentDescription = label
            }

            pauseResumeButtonLabel.setText(buttonState)

            val icon = if (state.isPausedByUser) {
                R.drawable.ic_ptp_resume
            } else {
                R.drawable.ic_ptp_pause
            }

            pauseResumeButton.setImageResource(icon)
            // A remote pause disables the button and dims it to 0.3 alpha. With isPausedByUser and
            // isPausedRemotely both true, it shows the resume icon but cannot be tapped.
            pauseResumeButton.isEnabled = !state.isPausedRemotely
            val pauseResumeButtonAlpha = if (!state.isPausedRemotely) {
                1f
            } else {
                0.3f
            }
            pauseResumeButton.alpha = pauseResumeButtonAlpha
            val pauseResumeButtonLabelAlpha = if (!state.isPausedRemotely) {
                1f
            } else {
                0.3f
            }
            pauseResumeButtonLabel.alpha = pauseResumeButtonLabelAlpha

            controlButtonLayout.visibility = View.VISIBLE

            // Enabled only when a flashlight is available and no pause is active. For example,
            // available and paused by the user gives false, so the button is disabled and drawn at
            // 0.3 alpha.
            val flashlightButtonEnabled = state.isFlashlightAvailable && !state.isPausedByUser && !state.isPausedRemotely

            flashlightButton.isEnabled = flashlightButtonEnabled

            val alpha = if (flashlightButtonEnabled) {
                1f
            } else {
                0.3f
            }

            val labelAlpha = if (flashlightButtonEnabled) {
                1f
            } else {
                0.3f
            }

            flashlightButton.alpha = alpha
            flashlightButtonLabel.alpha = labelAlpha
        } else if (state == ViewState.Idle) {
            cameraStreamView.visibility = View.GONE
            controlButtonLayout.visibility = View.GONE
            connectionLayout.visibility = View.VISIBLE

            connectionIcon.apply {
                setImageResource(R.drawable.ic_ptp_camera_disconnected)

                contentDescription = resources.getString(
                    R.string.pocket_geek_support_disconnection_screen_disconnected
                )
            }

            connectionTitle.setText(R.string.pocket_geek_support_disconnection_screen_disconnected)

            // INVISIBLE hides the button but keeps its space, so the panel layout does not shift
            // between states.
            connectionCancelButton.visibility = View.INVISIBLE

            pauseMessage.visibility = View.GONE
        } else if (state == ViewState.Connecting) {
            cameraStreamView.visibility = View.GONE
            controlButtonLayout.visibility = View.GONE
            connectionLayout.visibility = View.VISIBLE

            connectionIcon.apply {
                // Connecting uses the disconnecting icon and text, as the resource names show.
                setImageResource(R.drawable.ic_ptp_camera_disconnecting)

                contentDescription = resources.getString(
                    R.string.pocket_geek_support_disconnection_screen_disconnecting
                )
            }

            connectionTitle.setText(R.string.pocket_geek_support_disconnection_screen_disconnecting)

            connectionCancelButton.visibility = View.INVISIBLE

            pauseMessage.visibility = View.GONE
        } else if (state is ViewState.Error) {
            // Maps the three listed errors to their own strings; any other value gets the general
            // error string.
            val message = context.resources.getString(
                when (state.error) {
                    // Any error not listed falls back to the general error text.
                    SessionError.CAMERA_UNABLE_TO_START -> R.string.pocket_geek_support_error_camera_unable_to_start
                    SessionError.NETWORK_ERROR -> R.string.pocket_geek_support_error_network_error
                    SessionError.RECONNECTING_FAILED -> R.string.pocket_geek_support_error_reconnecting_failed
                    else -> R.string.pocket_geek_support_error_general_error
                }
            )

            showErrorDialog(message)
        }
    }

    /**
     * The dialog layout is inflated with a null root because it has no parent until the dialog
     * attaches it.
     */
    @SuppressLint("InflateParams")
    private fun showErrorDialog(message: String) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view = inflater.inflate(R.layout.error_dialog_modal, null)

        val body = view.findViewById<TextView>(R.id.body)

        // LinkMovementMethod makes any link spans in the body text respond to taps.
        body.movementMethod = LinkMovementMethod.getInstance()

        body.text = message

        // Because the dialog cannot be cancelled, back presses and outside touches do not close
        // it, and the positive button is the only way out. Each call builds and shows a new
        // dialog.
        val dialog = MaterialAlertDialogBuilder(context)
            .setView(view)
            .setPositiveButton(R.string.pocket_geek_support_error_dialog_positive) { dialog: DialogInterface, which: Int ->
                errorOkayTapsObserver?.invoke()
            }
            .setCancelable(false)
            .setTitle(R.string.pocket_geek_support_error_dialog_title)
            .create()

        dialog?.show()
    }
}
