/*
 * Dialog fragment whose dialog is a SideSheetDialog and whose dismissals can animate the sheet out
 * first. dismiss and dismissAllowingStateLoss try the animated path and fall back to the plain
 * call. The animated path swaps the dialog's own hide callback for one that finishes the chosen
 * kind of dismissal once the sheet reports the hidden state 5.
 */
package com.evvaren.instructionmanualapp.common

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatDialogFragment
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.sidesheet.SideSheetCallback

open class SideSheetDialogFragment : AppCompatDialogFragment() {
    private var waitingForDismissAllowingStateLoss = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return SideSheetDialog(requireContext(), theme)
    }
    override fun dismiss() {
        if (!tryDismissWithAnimation(false)) {
            super.dismiss()
        }
    }
    override fun dismissAllowingStateLoss() {
        if (!tryDismissWithAnimation(true)) {
            super.dismissAllowingStateLoss()
        }
    }

    private fun tryDismissWithAnimation(allowingStateLoss: Boolean): Boolean {
        val dialog = dialog
        if (dialog is SideSheetDialog) {
            val sideSheetDialog = dialog
            val behavior: SideSheetBehavior<*> = sideSheetDialog.getBehavior()
            // Animation is used only when the sheet can be dragged and the dialog's
            // dismissWithAnimation is on; otherwise the caller dismisses at once.
            if (behavior.isDraggable && sideSheetDialog.dismissWithAnimation) {
                dismissWithAnimation(sideSheetDialog.getBehavior(), allowingStateLoss)
                return true
            }
        }
        return false
    }

    private fun dismissWithAnimation(
        behavior: SideSheetBehavior<*>,
        allowingStateLoss: Boolean
    ) {
        waitingForDismissAllowingStateLoss = allowingStateLoss
        // A sheet that is already hidden reports no further state change, so the dismissal
        // finishes now.
        if (behavior.state == 5) {
            dismissAfterAnimation()
        } else {
            val dialog = dialog
            if (dialog is SideSheetDialog) {
                // Removed so that hiding the sheet does not cancel the dialog through its default
                // callback; the fragment's callback does the dismissal instead.
                dialog.removeDefaultCallback()
            }
            behavior.addCallback(SideSheetDismissCallback())
            behavior.state = 5
        }
    }

    private fun dismissAfterAnimation() {
        if (waitingForDismissAllowingStateLoss) {
            super.dismissAllowingStateLoss()
        } else {
            super.dismiss()
        }
    }

    private inner class SideSheetDismissCallback :
        SideSheetCallback() {
        override fun onStateChanged(sideSheet: View, newState: Int) {
            if (newState == 5) {
                dismissAfterAnimation()
            } }
        override fun onSlide(sideSheet: View, slideOffset: Float) {} }
    }
