/*
 * Commits the end position of a panel slide. It moves the body layout to its final x offset and
 * replaces its layout params so the position lasts after the animation is cleared.
 */
package com.evvaren.instructionmanualapp.productcontent

import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.RelativeLayout
import com.evvaren.instructionmanualapp.R

class LeftPanelAnimationListener(bodyLayout: RelativeLayout, toX: Int) : Animation.AnimationListener {

    private val bodyLayout = bodyLayout
    private val toX = toX

    override fun onAnimationEnd(animation: Animation) {
        bodyLayout.left = this.toX
        bodyLayout.animation = null

        val bodyParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Opposite margins shift the body without changing its width: with toX 200 the left margin
        // is 200 and the right margin is -200.
        bodyParams.setMargins(this.toX, 0, -this.toX, 0)
        // New params drop earlier rules, so the body must again be placed below the title bar.
        bodyParams.addRule(RelativeLayout.BELOW, R.id.titleBarLayout)
        bodyLayout.layoutParams = bodyParams
    }

    override fun onAnimationRepeat(animation: Animation) {
    }

    override fun onAnimationStart(animation: Animation) {
    }

}
