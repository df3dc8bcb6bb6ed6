/*
 * Shows any content view inside a Material side sheet hosted in a dialog. Every setContentView
 * overload goes through wrapInSideSheet, which lazily inflates the container and attaches a
 * SideSheetBehavior, then places the content in the sheet. Cancellation is tied to the sheet's
 * hidden state 5: the default callback cancels the dialog when the sheet hides. With
 * dismissWithAnimation on, cancel first hides the sheet and lets that callback finish.
 * dialogCancelable gates dragging, touch-outside closing and the accessibility dismiss action.
 */
package com.evvaren.instructionmanualapp.common

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import androidx.appcompat.app.AppCompatDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.evvaren.instructionmanualapp.R
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.sidesheet.SideSheetCallback

class SideSheetDialog : AppCompatDialog {
    private var behavior: SideSheetBehavior<FrameLayout>? = null
    private var container: FrameLayout? = null
    /**
     * Read live by the touch-outside listener and the accessibility delegate; the behavior's
     * draggable flag follows it only at sheet creation and through setCancelable.
     */
    var dialogCancelable = true
    /**
     * When true, cancel slides the sheet to hidden before the dialog closes;
     * SideSheetDialogFragment also checks it before animating a dismissal.
     */
    var dismissWithAnimation = false
    private var canceledOnTouchOutside = true
    /**
     * Marks that canceledOnTouchOutside holds a real value, either set explicitly or read from the
     * theme.
     */
    private var canceledOnTouchOutsideSet = false

    constructor(
        context: Context,
        @StyleRes theme: Int = 0
    ) : super(context, getThemeResId(context, theme))

    constructor(
        context: Context,
        cancelable: Boolean,
        cancelListener: DialogInterface.OnCancelListener?
    ) : super(context, cancelable, cancelListener) {
        // Recorded so the behavior's draggable flag matches when the sheet is created.
        dialogCancelable = cancelable
    }

    init {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    override fun setContentView(@LayoutRes layoutResId: Int) {
        super.setContentView(wrapInSideSheet(layoutResId, null, null))
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        if (window != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) }
            // The window is stretched to the full screen instead of wrapping its content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun setContentView(contentView: View) {
        super.setContentView(wrapInSideSheet(0, contentView, null))
    }

    override fun setContentView(contentView: View, params: ViewGroup.LayoutParams?) {
        super.setContentView(wrapInSideSheet(0, contentView, params))
    }

    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        if (dialogCancelable != cancelable) {
            dialogCancelable = cancelable
            // Keeps dragging the sheet away in step with cancelability, even after the sheet exists.
            behavior?.isDraggable = cancelable
        }
    }

    protected override fun onStart() {
        super.onStart()
        // A sheet left in state 5 (hidden) is moved to state 3 (expanded, material's shown state) so it
        // shows again.
        if (behavior?.state == 5) {
            behavior?.state = 3
        }
    }
    override fun cancel() {
        val behavior = getBehavior()
        // Trace with the sheet shown: cancel sets state 5, the behavior reports 5 to
        // sideSheetCallback, and that calls cancel again. The state is now 5, so super.cancel
        // closes the dialog.
        if (dismissWithAnimation && behavior.state != 5) {
            behavior.state = 5
        } else {
            super.cancel()
        }
    }
    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
        // Allowing touch-outside cancel also makes the dialog cancelable, because the
        // outside-touch listener requires both flags.
        if (cancel && !dialogCancelable) {
            dialogCancelable = true
        }
        canceledOnTouchOutside = cancel
        canceledOnTouchOutsideSet = true
    }

    fun getBehavior(): SideSheetBehavior<FrameLayout> {
        // Even before any content is set, this inflates the container so that a behavior exists.
        if (behavior == null) {
            ensureContainerAndBehavior()
        }
        return behavior!!
    }

    private fun ensureContainerAndBehavior(): FrameLayout? {
        // Runs once; later calls return the same container, so the behavior and its callback are
        // attached only once.
        if (container == null) {
            container = View.inflate(context, R.layout.design_side_sheet_dialog, null) as FrameLayout?
            val sideSheet =
                container!!.findViewById<FrameLayout>(R.id.design_side_sheet)
            behavior = SideSheetBehavior.from(sideSheet)
            behavior!!.addCallback(sideSheetCallback)
            behavior!!.isDraggable = dialogCancelable
        }
        return container
    }
    private fun wrapInSideSheet(
        @LayoutRes layoutResId: Int,
        nestedView: View?,
        params: ViewGroup.LayoutParams?
    ): View {
        ensureContainerAndBehavior()
        var nestedView = nestedView
        val container = container
        val coordinator = container!!.findViewById<CoordinatorLayout>(R.id.coordinator)
        // A layout id is used only when no view was passed. The coordinator is given as parent for
        // layout params, but the view is not attached to it.
        if (layoutResId != 0 && nestedView == null) {
            nestedView = layoutInflater.inflate(layoutResId, coordinator, false)
        }
        val sideSheet = container.findViewById<FrameLayout>(R.id.design_side_sheet)
        // Clears earlier content, so calling setContentView again replaces the sheet's child
        // instead of adding one beside it.
        sideSheet.removeAllViews()
        if (params == null) {
            sideSheet.addView(nestedView) }
        else {
            sideSheet.addView(nestedView, params) }

        // Connect the coordinator with the touch outside listener that will close the dialog if
// the user touches the overlay.
        coordinator.findViewById<View>(R.id.touch_outside)
            .setOnClickListener {
                if (dialogCancelable && isShowing && shouldWindowCloseOnTouchOutside()) { cancel() } }

// Handle accessibility events
        ViewCompat.setAccessibilityDelegate(
            sideSheet,
            object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: AccessibilityNodeInfoCompat
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    if (dialogCancelable) {
                        info.addAction(AccessibilityNodeInfoCompat.ACTION_DISMISS)
                        info.setDismissable(true) } else {
                        info.setDismissable(false) } }
                override fun performAccessibilityAction(
                    host: View,
                    action: Int,
                    args: Bundle?
                ): Boolean {
                    if (action == AccessibilityNodeInfoCompat.ACTION_DISMISS && dialogCancelable) {
                        cancel()
                        return true
                    }
                    return super.performAccessibilityAction(host, action, args)
                } })
        // Returning true consumes every touch on the sheet itself, so touches are not passed on to
        // views behind it.
        sideSheet.setOnTouchListener { v, event -> true }
        return container
    }

    fun shouldWindowCloseOnTouchOutside(): Boolean {
        // Unless setCanceledOnTouchOutside already stored a value, the theme's
        // windowCloseOnTouchOutside is read on first use only, defaulting to true.
        if (!canceledOnTouchOutsideSet) {
            val a =
                context.obtainStyledAttributes(intArrayOf(android.R.attr.windowCloseOnTouchOutside))
            canceledOnTouchOutside = a.getBoolean(0, true)
            a.recycle()
            canceledOnTouchOutsideSet = true
        }
        return canceledOnTouchOutside
    }
    fun removeDefaultCallback() {
        // Requires the behavior to exist already. Once the callback is removed, hiding the sheet
        // no longer cancels the dialog, so the caller must attach its own callback.
        behavior!!.removeCallback(sideSheetCallback)
    }

    private val sideSheetCallback: SideSheetCallback =
        object : SideSheetCallback() {
            override fun onStateChanged(sideSheet: View, newState: Int) {
                if (newState == 5) {
                    cancel()
                } }
            override fun onSlide(sideSheet: View, slideOffset: Float) {} }

    companion object {
        private fun getThemeResId(context: Context, themeId: Int): Int {
            var themeId = themeId
            // A theme id of 0 selects the default side sheet dialog theme.
            if (themeId == 0) {
                themeId = R.style.Theme_Design_Light_SideSheetDialog }
            return themeId
        }
    }
}
