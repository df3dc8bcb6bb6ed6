/*
 * Drives button state around a show animation. At start it disables the start-side views and makes
 * the overlay and its two buttons VISIBLE, so they are already shown while the animation runs. At
 * end it re-enables the end-side views and leaves visibility unchanged.
 */
package com.evvaren.instructionmanualapp

import android.animation.Animator
import android.view.View
import android.view.ViewGroup
import android.widget.Button

internal class ShowButtonsAnimatorListener(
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
        TopActivity.setButtonsVisibility(startOverlayView, startOwnedButton, startWishedButton, View.VISIBLE)
    }

    override fun onAnimationEnd(animation: Animator) {
        TopActivity.setButtonsEnabled(endOverlayView, endOwnedButton, endWishedButton, endAddButton, true)
    }

    /**
     * A cancelled Android Animator still receives onAnimationEnd, so the end-side views are
     * re-enabled anyway.
     */
    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }
}
