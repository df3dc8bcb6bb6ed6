/*
 * Drives button state around a hide animation. At start it calls setButtonsEnabled with false on
 * the start-side overlay, buttons and add view. At end it sets the end-side overlay and its two
 * buttons to GONE, then re-enables all four end-side views. Cancel and repeat do nothing.
 */
package com.evvaren.instructionmanualapp

import android.animation.Animator
import android.view.View
import android.view.ViewGroup
import android.widget.Button

internal class HideButtonsAnimatorListener(
    private val endOverlayView: ViewGroup,
    private val endOwnedButton: Button,
    private val endWishedButton: Button,
    private val endAddButton: View,
    private val startOverlayView: ViewGroup,
    private val startOwnedButton: Button,
    private val startWishedButton: Button,
    private val startAddButton: View
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        TopActivity.setButtonsEnabled(startOverlayView, startOwnedButton, startWishedButton, startAddButton, false)
    }

    override fun onAnimationEnd(animation: Animator) {
        TopActivity.setButtonsVisibility(endOverlayView, endOwnedButton, endWishedButton, View.GONE)
        TopActivity.setButtonsEnabled(endOverlayView, endOwnedButton, endWishedButton, endAddButton, true)
    }

    /**
     * A cancelled Android Animator still receives onAnimationEnd afterwards, so the end-side
     * updates run anyway.
     */
    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }
}
