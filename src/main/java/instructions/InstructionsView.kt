/*
 * A layout screen that shows instructions with a start button and, while the flow is idle, a
 * permission prompt dialog. It does not act on taps itself: the start button, the dialog's
 * settings button and any dismissal of the dialog each invoke a nullable observer that its owner
 * assigns. The owner pushes FlowState changes in through updateState, which decides whether the
 * dialog is shown.
 */
package instructions

import android.content.Context
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import flow.FlowState
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.garvimex.sdk.support.R

internal class InstructionsView(context: Context, private val appName: String) :
    ConstraintLayout(context), InstructionsListener {
    /**
     * The three observers start as null. Taps that happen before the owner assigns them are
     * dropped silently through the safe call.
     */
    override var startButtonTapsObserver: (() -> Unit)? = null
    override var settingsButtonTapsObserver: (() -> Unit)? = null
    override var dialogDismissalsObserver: (() -> Unit)? = null
    private var dialog: AlertDialog? = null

    init {
        // Inflating with this as the root attaches the layout to the view, so startButton can be
        // found right away.
        View.inflate(context, R.layout.instructions_view, this)
        findViewById<Button>(R.id.startButton).setOnClickListener { onStartButtonTapped() }
    }

    fun updateState(state: FlowState) {
        // Each qualifying call builds a new dialog and replaces the reference. Any other state
        // hides the current dialog, and does nothing if none exists yet.
        if (state is FlowState.IdleState && state.shouldShowDialog()) {
            dialog = createDialog()
            dialog?.show()
        } else {
            dialog?.hide()
        }
    }

    fun createDialog(): AlertDialog {
        // The {app_name} token in the message is replaced with appName. The negative button does
        // nothing beyond closing. The dismiss listener fires on every close, including after the
        // positive button, so dialogDismissalsObserver follows settingsButtonTapsObserver in that
        // case.
        return MaterialAlertDialogBuilder(context).setTitle(R.string.pocket_geek_support_instructions_screen_permission_prompt_title).setMessage(resources.getString(R.string.pocket_geek_support_instructions_screen_permission_prompt_message).replace("{app_name}", appName)).setNegativeButton(R.string.pocket_geek_support_instructions_screen_permission_prompt_negative_button_label) { _, _ -> }.setPositiveButton(R.string.pocket_geek_support_instructions_screen_permission_prompt_positive_button_label) { _, _ -> onSettingsButtonTapped() }.setOnDismissListener { onDialogDismissed() }.create()
    }

    private fun onStartButtonTapped() = startButtonTapsObserver?.invoke()

    private fun onSettingsButtonTapped() = settingsButtonTapsObserver?.invoke()

    private fun onDialogDismissed() = dialogDismissalsObserver?.invoke()
}
