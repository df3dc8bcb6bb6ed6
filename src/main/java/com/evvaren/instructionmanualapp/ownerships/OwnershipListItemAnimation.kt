/*
 * Fades a list item to 0.8 alpha instantly when pressed, and back to full alpha over 300 ms when
 * released.
 */
package com.evvaren.instructionmanualapp.ownerships

import android.animation.ObjectAnimator
import android.os.Build
import android.view.View

object OwnershipListItemAnimation {

    // --------------------------------------------------------------------------- //
    // Public Methods
    // --------------------------------------------------------------------------- //
    fun setPressed(view: View, pressed: Boolean) {
        val animation = ObjectAnimator.ofFloat(view, "alpha", if (pressed) 0.8f else 1.0f).apply {
            duration = if (pressed) 0 else 300
            // setAutoCancel exists only from API 18. On older devices a running alpha animation on
            // the view is not cancelled when a new one starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setAutoCancel(true)
            }
        }

        animation.start()
    }
}
