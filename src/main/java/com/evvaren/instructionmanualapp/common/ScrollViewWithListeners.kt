/*
 * Scroll view that reports every scroll position change to a single optional listener, after the
 * base class handles it. Setting a listener replaces the previous one, and nothing is reported
 * until one is set.
 */
package com.evvaren.instructionmanualapp.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView

class ScrollViewWithListeners(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    interface OnScrollChangedListener {
        fun onScrollChanged(view: View, l: Int, t: Int, oldl: Int, oldt: Int)
    }
    private var mListener: OnScrollChangedListener? = null

    fun setOnScrollChangedListener(listener: OnScrollChangedListener) {
        mListener = listener
    }

    override fun onScrollChanged(
        l: Int,
        t: Int,
        oldl: Int,
        oldt: Int
    ) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (mListener != null) {
            mListener!!.onScrollChanged(this, l, t, oldl, oldt)
        }
    }
}
