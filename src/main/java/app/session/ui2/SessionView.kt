/*
 * Shows a remote-support session as one of two panels, a connection panel or an instructions
 * panel, chosen by the AppState passed to showState. It reports user taps back through three
 * nullable callbacks. The init block inflates the layout and caches every view that later methods
 * read, so it must finish before showState runs. A Failure state leaves the panels alone and opens
 * a modal error dialog whose OK button fires errorOkayTapsObserver.
 */
package app.session.ui2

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
import app.state.AppState
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.garvimex.sdk.support.R

/**
 * These aliases name each widget by its role so the field types read as panel parts; they are the
 * platform classes themselves.
 */
private typealias InstructionsLayout = ConstraintLayout
private typealias InstructionsTitle = TextView
private typealias InstructionsDescription = TextView
private typealias InstructionsIcon = ImageView
private typealias InstructionsEndButton = MaterialButton
private typealias ConnectionLayout = ConstraintLayout
private typealias ConnectionTitle = TextView
private typealias ConnectionIcon = ImageView
private typealias ConnectionCancelButton = MaterialButton

internal class SessionView(context: Context) : FrameLayout(context), SessionViewObserver {
    /**
     * Each observer stays null until the owner assigns it, and the safe call drops any tap made
     * before then.
     */
    override var endButtonTapsObserver: (() -> Unit)? = null
    override var cancelButtonTapsObserver: (() -> Unit)? = null
    override var errorOkayTapsObserver: (() -> Unit)? = null

    private val instructionsLayout: InstructionsLayout
    private val instructionsIcon: InstructionsIcon
    private val instructionsTitle: InstructionsTitle
    private val instructionsDescription: InstructionsDescription

    private val connectionLayout: ConnectionLayout
    private val connectionTitle: ConnectionTitle
    private val connectionIcon: ConnectionIcon
    private val connectionCancelButton: ConnectionCancelButton

    init {
        // Inflating with this view as the root attaches the layout's children here, so the
        // findViewById calls below search within it.
        inflate(context, R.layout.screen_session_view, this)

        instructionsLayout = findViewById(R.id.instructionsLayout)
        instructionsIcon = findViewById(R.id.instructionsIcon)
        // The end button is kept only as a local because nothing but its click listener uses it
        // after setup; showState never changes it.
        val instructionsEndButton: InstructionsEndButton = findViewById(R.id.instructionsEndSessionButton)
        instructionsTitle = findViewById(R.id.instructionsTitle)
        instructionsDescription = findViewById(R.id.instructionsDescription)
        instructionsEndButton.setOnClickListener { onEndButtonTapped(it) }

        connectionLayout = findViewById(R.id.connectionLayout)
        connectionTitle = findViewById(R.id.connectionTitle)
        connectionIcon = findViewById(R.id.connectionIcon)
        connectionCancelButton = findViewById(R.id.connectionCancelButton)
        connectionCancelButton.setOnClickListener { onCancelButtonTapped(it) }
    }

    private fun onEndButtonTapped(view: View) {
        endButtonTapsObserver?.invoke()
    }

    private fun onCancelButtonTapped(view: View) {

        cancelButtonTapsObserver?.invoke()
    }

    /**
     * The dialog interface and button index are ignored; only the owner's callback runs.
     */
    private fun onErrorOkayTapped(di: DialogInterface, i: Int) {
        errorOkayTapsObserver?.invoke()
    }

    /**
     * Each panel branch sets both panel visibilities, so the result doesn't depend on the previous
     * state; Idle and Connecting share one look.
     */
    fun showState(state: AppState) {
        when (state) {
            AppState.Idle, AppState.Connecting -> {
                instructionsLayout.visibility = View.GONE
                connectionLayout.visibility = View.VISIBLE
                connectionIcon.setImageResource(R.drawable.ic_ptp_screen_connecting)
                connectionTitle.setText(R.string.pocket_geek_support_connection_screen_connecting)
                connectionCancelButton.visibility = View.VISIBLE
            }
            AppState.Streaming -> {
                instructionsLayout.visibility = View.GONE
                connectionLayout.visibility = View.VISIBLE
                connectionIcon.setImageResource(R.drawable.ic_ptp_screen_connected)
                connectionTitle.setText(R.string.pocket_geek_support_connection_screen_connected)
                connectionCancelButton.visibility = View.VISIBLE
            }
            AppState.Disconnected -> {
                // The instructions states never touch the cancel button, since its whole panel is
                // hidden.
                connectionLayout.visibility = View.GONE
                instructionsLayout.visibility = View.VISIBLE
                instructionsIcon.setImageResource(R.drawable.ic_ptp_screen_paused)
                instructionsTitle.setText(R.string.pocket_geek_support_remote_support_screen_share_paused_title)
                instructionsDescription.setText(R.string.pocket_geek_support_remote_support_screen_share_paused_description)
            }
            AppState.Stopped -> {
                connectionLayout.visibility = View.GONE
                instructionsLayout.visibility = View.VISIBLE
                instructionsIcon.setImageResource(R.drawable.ic_ptp_screen_broadcasting)
                instructionsTitle.setText(R.string.pocket_geek_support_remote_support_screen_share_streaming_title)
                instructionsDescription.setText(R.string.pocket_geek_support_remote_support_screen_share_streaming_description)
            }
            AppState.Reconnecting -> {
                instructionsLayout.visibility = View.GONE
                connectionLayout.visibility = View.VISIBLE
                connectionIcon.setImageResource(R.drawable.ic_ptp_screen_disconnected)
                connectionTitle.setText(R.string.pocket_geek_support_disconnection_screen_disconnected)
                // INVISIBLE hides the button but keeps its space in the layout, unlike GONE;
                // cancel is unavailable in both Reconnecting and Waiting.
                connectionCancelButton.visibility = View.INVISIBLE
            }
            AppState.Waiting -> {
                instructionsLayout.visibility = View.GONE
                connectionLayout.visibility = View.VISIBLE
                connectionIcon.setImageResource(R.drawable.ic_ptp_screen_disconnecting)
                connectionTitle.setText(R.string.pocket_geek_support_disconnection_screen_disconnecting)
                connectionCancelButton.visibility = View.INVISIBLE
            }
            is AppState.Failure -> {
                // A Failure leaves both panels as they were and only adds the error dialog on top.
                val error = state.error
                val resources = context.resources

                // Only two SessionError values get their own message; any other value falls back
                // to the general error string.
                val message = resources.getString(
                        when (error) {
                            SessionError.NETWORK_ERROR -> R.string.pocket_geek_support_error_network_error
                            SessionError.RECONNECTING_FAILED -> R.string.pocket_geek_support_error_reconnecting_failed
                            else -> R.string.pocket_geek_support_error_general_error
                        }
                )

                showErrorDialog(message)
            }
        }.let { /* Forces when to be exhaustive */ }
    }

    /**
     * Each call builds and shows a new dialog without closing an earlier one, so repeated Failure
     * states stack dialogs.
     */
    fun showErrorDialog(message: String) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The view is inflated with a null root because the dialog attaches it itself, so the
        // layout root's layout_ attributes are ignored.
        val body = inflater.inflate(R.layout.error_dialog_modal, null)

        val bodyTextView = body.findViewById<TextView>(R.id.body)
        // LinkMovementMethod makes link spans in the text tappable; it only has an effect when the
        // message carries such spans.
        bodyTextView.movementMethod = LinkMovementMethod.getInstance()
        bodyTextView.text = message

        val dialog = MaterialAlertDialogBuilder(this.context)
            .setView(body)
            .setPositiveButton(R.string.pocket_geek_support_error_dialog_positive, { di, i -> onErrorOkayTapped(di, i) })
            .setCancelable(false)
            .setTitle(R.string.pocket_geek_support_error_dialog_title)
            .create()

        dialog?.show()
    }
}
