/*
 * Shows a toggle button that pulls a row or column of icon buttons in and out of view, each icon
 * built from a PullUpItem. reloadLayout inflates the container and toggle, and assigning items
 * rebuilds the icon views. setExpand animates every icon's height, or its width in landscape,
 * between zero and one item's full extent. The toggle flips expanded, and pullUpListener hears
 * every state change, including the collapse that happens each time items are laid out.
 */
package com.evvaren.instructionmanualapp.common

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.evvaren.instructionmanualapp.R

class PullUpLinearLayout(context: Context, attrs: AttributeSet?): FrameLayout(context, attrs) {

    class PullUpItem(
        val iconId: Int,
        val backgroundColor: Int,
        val description: String,
        val onClickListener: (View) -> Unit
    )

    private lateinit var linearLayout: LinearLayout
    var toggleButton: FloatingActionButton? = null
    /**
     * Toggle tint, applied only in reloadLayout, so setting it later needs a reload to take
     * effect.
     */
    var rootColor: Int? = null
    var pullUpListener: ((Boolean) -> Unit)? = null
    var expanded: Boolean = false
    /**
     * The setter rebuilds the icon views at once; the initial null is stored without running the
     * setter.
     */
    var items: List<PullUpItem> ?= null
        set(value) {
            field = value
            layoutItems(value)
        }

    init {
        reloadLayout()
    }

    /**
     * The round icon and the whole item row invoke the same click listener, so a tap anywhere on
     * the item counts.
     */
    private class PullUpItemView: FrameLayout {
        constructor(context: Context, item: PullUpItem): super(context) {
            val layout = LayoutInflater.from(context).inflate(R.layout.pullup_item_icon, null)
            addView(layout)

            val backgroundColorList = ColorStateList.valueOf(item.backgroundColor)
            val button1 = layout.findViewById<FloatingActionButton>(R.id.icon)
            button1.backgroundTintList = backgroundColorList
            button1.setOnClickListener(item.onClickListener)

            layout.findViewById<View>(R.id.pullup_item).setOnClickListener(item.onClickListener)

            val iconView = layout.findViewById<FloatingActionButton>(R.id.icon)
            iconView.setImageDrawable(resources.getDrawable(item.iconId))
            val iconDescView = layout.findViewById<TextView>(R.id.iconDescription)
            iconDescView.text = item.description
        }
    }

    private fun layoutItems(items: List<PullUpItem> ?) {
        linearLayout.removeAllViews()

        if (items != null && items.isNotEmpty()) {
            for (item in items) {
                val view = PullUpItemView(context, item)
                linearLayout.addView(view)
            }

            // New items always start collapsed with zero duration, so they snap shut; this also
            // notifies pullUpListener with false.
            setExpand(false, 0L)
            linearLayout.visibility = View.VISIBLE
        } else {
            linearLayout.visibility = View.INVISIBLE
        }
    }

    fun setExpand(expand: Boolean, duration: Long = resources.getInteger(R.integer.accordion_animation_sec).toLong()) {
        expanded = expand
        expandAnimation(duration)
        toggleButton?.isSelected = expand

        pullUpListener?.invoke(expanded)
    }

    private fun expandAnimation(duration: Long) {
        // With no icons nothing animates, but setExpand still updates the state, toggle selection
        // and listener.
        if (linearLayout.childCount == 0) {
            return
        }

        // One item's extent is its size plus a margin on each side, e.g. a size of 48 and a margin
        // of 8 give 64.
        val size = (resources.getDimension(R.dimen.pullup_item_size) + (resources.getDimension(R.dimen.pullup_item_margin) * 2)).toInt()
        // Expanding grows from 3 to that extent; collapsing always starts from the full extent,
        // not the current value.
        val start = if (expanded) 3 else size
        val end = if (expanded) size else 0

        val animation = ValueAnimator.ofInt(start, end)

        // Orientation is read once, so a rotation during the animation does not switch between
        // width and height.
        val orientation = resources.configuration.orientation

        animation.addUpdateListener { valueAnimator -> // Update width (landscape) or height of each item
            for (i in 0 until linearLayout.childCount) {
                val v = linearLayout.getChildAt(i)
                val layoutParams = v.layoutParams
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    layoutParams.width = valueAnimator.animatedValue as Int
                } else {
                    layoutParams.height = valueAnimator.animatedValue as Int
                }
                v.layoutParams = layoutParams
            }
        }

        animation.duration = duration
        animation.start()
    }

    fun reloadLayout() {
        // Clears any earlier inflation, so calling this again rebuilds the toggle and container
        // from scratch and then re-adds the current items.
        removeAllViews()

        val layout = LayoutInflater.from(context).inflate(R.layout.pullup_linear_layout, null)
        addView(layout)

        linearLayout = layout.findViewById(R.id.pullup_layout)
        linearLayout.visibility = View.INVISIBLE

        val button3 = layout.findViewById<FloatingActionButton>(R.id.toggleButton)
        button3.setOnClickListener {
            setExpand(!expanded)
        }
        rootColor?.let {
            val orange = ColorStateList.valueOf(it)
            button3.backgroundTintList = orange
        }
        toggleButton = button3

        layoutItems(items)
    }
}
