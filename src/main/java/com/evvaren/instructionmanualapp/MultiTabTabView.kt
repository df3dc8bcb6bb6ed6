/*
 * Horizontal, scrollable tab strip. setTab builds one MultiTabLabelView per TopTab into the
 * inflated container. update marks a page as selected, and updateIndicator follows a fractional
 * scroll position between two pages. Both methods look up labelViews by index and use calcScrollX
 * to keep the chosen label inside the visible window with a margin. updateIndicator also slides
 * and stretches the single indicator view between neighbouring labels, and onLayout re-places the
 * indicator for currentPage once sizes are known.
 */
package com.evvaren.instructionmanualapp

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.evvaren.instructionmanualapp.model.TopTab
import kotlin.math.max

class MultiTabTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private val scrollView: HorizontalScrollView
    private val frameView: FrameLayout
    private val container: LinearLayout
    private val indicator: View
    /**
     * Kept in the same order as the tabs given to setTab, so index i here is page i in update and
     * updateIndicator.
     */
    private val labelViews = mutableListOf<MultiTabLabelView>()

    init {
        LayoutInflater.from(context).inflate(R.layout.multi_tab_tab_view, this)
        scrollView = findViewById(R.id.scrollView)
        frameView = findViewById(R.id.frameView)
        container = findViewById(R.id.container)
        indicator = findViewById(R.id.indicator)
    }

    private var onTabSelected: ((index: Int) -> Unit)? = null

    /**
     * Rebuilds every label from scratch. Each click reads onTabSelected when it happens, so a
     * listener set after setTab still fires. currentPage is not reset, but out-of-range pages are
     * ignored by update and updateIndicator.
     */
    fun setTab(tabs: List<TopTab>) {
        container.removeAllViews()
        labelViews.clear()
        for ((i, tab) in tabs.withIndex()) {
            val view = MultiTabLabelView(context)
            view.setText(tab.label)
            view.setBadgeVisibility(tab is TopTab.Notification && tab.newCount > 0)
            view.setOnClickListener { onTabSelected?.invoke(i) }
            container.addView(view)
            labelViews.add(view)
        }
    }

    fun setOnTabSelected(listener: ((index: Int) -> Unit)?) {
        onTabSelected = listener
    }

    private var currentPage: Int = 0

    fun update(page: Int) {
        if (page < 0 || page >= labelViews.size) return
        currentPage = page
        val label = labelViews[page]
        // This is the label's centre in container coordinates. The underline width follows the
        // text, not the whole label.
        val labelX = label.x + label.width / 2
        val labelW = label.getTextWidth.toFloat()
        val scrollX = calcScrollX(labelX, labelW)
        if (scrollX != null) scrollView.smoothScrollTo(scrollX.toInt(), 0)
        labelViews.forEachIndexed { index, v -> v.isSelected = (index == page) }
    }

    fun updateIndicator(page: Int, offset: Float, dragging: Boolean) {
        if (page < 0 || page >= labelViews.size) return
        val label = labelViews[page]
        val labelX = label.x + label.width / 2
        val labelW = label.getTextWidth
        val label0 = labelViews.getOrNull(page + 1)

        val nextX = label0?.let { it.x + it.width / 2 } ?: labelX
        val nextW = label0?.getTextWidth ?: labelW

        // Blends linearly toward the next label: offset 0.25 between centres 100 and 300 gives
        // 150. The last page has no next label, so the indicator stays put.
        val aX = labelX * (1 - offset) + nextX * offset
        val aW = labelW * (1 - offset) + nextW * offset

        indicator.x = aX - indicator.width / 2 + frameView.paddingLeft
        // scaleX turns the view's own width into the text width. max(…, 1) avoids dividing by zero
        // before the indicator is measured.
        indicator.scaleX = aW / max(indicator.width, 1)

        // 드래그 중일 때만 강제로 스크롤
        if (dragging) {
            val scrollX = calcScrollX(aX, aW)
            if (scrollX != null) scrollView.scrollTo(scrollX.toInt(), 0)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Label positions are only valid after layout, so the indicator is placed again here and
        // the strip jumps to the current page without animation.
        updateIndicator(currentPage, 0f, true)
    }

    /**
     * Returns a scroll position only when the label, widened by a 100px margin on each side, lies
     * outside the visible area; otherwise it returns null. Example: view width 400, no padding,
     * centre 600, width 80 give bounds 340 and 460. scrollX 200 gives 340, 500 gives 460, and 400
     * gives null.
     */
    private fun calcScrollX(centerX: Float, width: Float): Float? {
        val offset = 100f
        val scrollX = scrollView.scrollX
        val leftScrollBound = centerX + width / 2 - scrollView.width + frameView.paddingLeft + frameView.paddingRight + offset
        val rightScrollBound = centerX - width / 2 - offset

        return when {
            scrollX < leftScrollBound -> leftScrollBound
            scrollX > rightScrollBound -> rightScrollBound
            else -> null
        }
    }
}
