/*
 * Draws a row of page dots between two invisible, equally weighted tap areas that step to the
 * previous or next page. Setting pageNum rebuilds the row, and setCurrentPageIndex lights one dot.
 * Taps only clamp the index and call onPageChanged. The caller must call setCurrentPageIndex to
 * move the lit dot.
 */
package com.evvaren.instructionmanualapp.tutorial

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.R

import kotlin.math.max
import kotlin.math.min

class TutorialPageControlView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Each assignment rebuilds every child view, then re-lights the dot. currentPageIndex is kept
     * as it was.
     */
    var pageNum = 0
        set(aNum) {
            field = aNum
            updateLayout()
            updateCurrentPage()
        }
    private var pageIndicator: Array<ImageView>? = null
    private var pageOffResId = R.drawable.tutorialview_page_off
    private var pageOnResId = R.drawable.tutorialview_page_on
    private var currentPageIndex = 0
    var onPageChanged: ((pageIndex: Int) -> Unit)? = null

    /**
     * This does not redraw. The new images appear at the next updateCurrentPage, so call it before
     * setting pageNum.
     */
    fun setPageDotResIds(pageDotOff: Int, pageDotOn: Int) {
        pageOffResId = pageDotOff
        pageOnResId = pageDotOn
    }

    fun setCurrentPageIndex(pageIndex: Int) {
        currentPageIndex = pageIndex
        updateCurrentPage()
    }

    private fun updateLayout() {
        removeAllViews()

        var button = Button(context)
        button.setBackgroundColor(Color.TRANSPARENT)
        button.setOnClickListener {
            // This is clamped at the first page. For example, index 0 stays 0, and the callback
            // still fires.
            currentPageIndex = max(currentPageIndex - 1, 0)
            onPageChanged?.invoke(currentPageIndex)
        }
        addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        // Each dot is 8dp square with 4dp on each side, so it takes 16dp of width.
        val pixel = ApplicationData.sharedInstance().pixelWithDp(8)
        pageIndicator = Array<ImageView>(pageNum, { _ ->
            var indicator = ImageView(context)
            indicator.setScaleType(ImageView.ScaleType.FIT_CENTER)
            val params = LinearLayout.LayoutParams(pixel, pixel).apply {
                val margin = pixel / 2
                setMargins(margin, 0, margin, 0)
            }
            addView(indicator, params)
            indicator
        })
        button = Button(context)
        button.setBackgroundColor(Color.TRANSPARENT)
        button.setOnClickListener {
            // This is clamped at the last page. For example, with pageNum 3, index 2 stays 2.
            currentPageIndex = min(currentPageIndex + 1, pageNum - 1)
            onPageChanged?.invoke(currentPageIndex)
        }
        addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
    }

    private fun updateCurrentPage() {
        pageIndicator?.forEachIndexed { index, imageView ->
            imageView.setImageResource(if (index == currentPageIndex) pageOnResId else pageOffResId)
        }
    }
}
