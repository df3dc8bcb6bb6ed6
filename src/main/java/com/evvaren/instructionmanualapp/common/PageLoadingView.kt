/*
 * Provides a fixed-height list row that shows either a loading text or a progress spinner, never
 * both.
 */
package com.evvaren.instructionmanualapp.common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.R

/**
 * タッチモード(Loading)とそうでないByPass(ProgressBar)とで切り替えるView
 */

class PageLoadingView(context: Context) : FrameLayout(context) {
    internal var mTextView: TextView
    internal var mProgressBar: ProgressBar

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.pageloading_view, null)
        addView(view)

        // AbsListView params with a 60dp height, converted to pixels, so the view fits as a list
        // row such as a footer.
        val layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ApplicationData.sharedInstance().pixelWithDp(60))

        setLayoutParams(layoutParams)

        mTextView = findViewById<View>(R.id.touch_loading_text_view) as TextView
        mProgressBar = findViewById<View>(R.id.touch_loading_progress_bar) as ProgressBar
    }

    /**
     * true shows the text and hides the spinner; false does the reverse.
     */
    fun setTouchMode(touchMode: Boolean) {
        mTextView.visibility = if (touchMode) View.VISIBLE else View.GONE
        mProgressBar.visibility = if (touchMode) View.GONE else View.VISIBLE
    }
}
