/*
 * Reports a page change once scrolling settles on a new page, and reports a further settle on the
 * last page as onLastPageScrolled.
 */
package com.evvaren.instructionmanualapp.tutorial

import android.content.Context
import android.util.AttributeSet

import androidx.viewpager.widget.ViewPager

class TutorialPageViewPager @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null): ViewPager(context, attrs) {
    /**
     * It starts at -1, so the first settle, at 0, counts as a change.
     */
    private var pagePosition: Int = -1
    var onPageChange: ((position: Int) -> Unit)? = null
    var onLastPageScrolled: (() -> Unit)? = null
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels)
        if (positionOffset == 0.0f) {
            if (pagePosition == position) { // 最終ページに留まったままスクロールされた場合に通知する
                adapter?.count?.let { count ->
                    if (pagePosition + 1 == count) {
                        onLastPageScrolled?.invoke()
                    }
                }
            } else {
                pagePosition = position
                onPageChange?.invoke(pagePosition)
            }
        }
    }
}
