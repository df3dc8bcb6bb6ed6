/*
 * A tab label that inflates its layout into itself and exposes its text, a badge that is either
 * shown or removed from layout, and the text width.
 */
package com.evvaren.instructionmanualapp

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

class MultiTabLabelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val textView: TextView
    private val badgeView: ImageView

    init {
        LayoutInflater.from(context).inflate(R.layout.multi_tab_tab_item_view, this)
        textView = findViewById(R.id.text)
        badgeView = findViewById(R.id.badge)
    }

    fun setText(text: String) {
        textView.text = text
    }

    fun setBadgeVisibility(visibility: Boolean) {
        // GONE instead of INVISIBLE means the hidden badge takes no space.
        badgeView.visibility = if (visibility) View.VISIBLE else View.GONE
    }

    /**
     * This reads the text view's laid-out width, which stays 0 until a layout pass has run.
     */
    val getTextWidth: Int
        get() = textView.width
}
