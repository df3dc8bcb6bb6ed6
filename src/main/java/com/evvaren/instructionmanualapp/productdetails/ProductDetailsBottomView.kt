/*
 * Builds a fixed-height footer row for a list and turns taps on its caption into a delete
 * callback. The init inflates the layout and sizes the row to full width by 85 dp; the caller then
 * sets the caption text and registers the callback through setListener.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.content.Context
import android.view.LayoutInflater
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.TextView

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.R

class ProductDetailsBottomView(context: Context) : FrameLayout(context) {

    interface ProductDetailsBottomViewListener {
        fun onDeleteButton(sender: ProductDetailsBottomView)
    }

    /**
     * Stays null until setListener is called, so taps before that are ignored.
     */
    private var listener: ProductDetailsBottomViewListener? = null
    private val captionLabel: TextView

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.productdetails_bottomview, null)
        addView(view)
        setLayoutParams(AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, ApplicationData.sharedInstance().pixelWithDp(85)))

        captionLabel = view.findViewById<TextView>(R.id.captionLabel).apply {
            this.setOnClickListener {
                listener?.onDeleteButton(this@ProductDetailsBottomView)
            }
        }
    }

    /**
     * Wraps the lambda in a listener object, and each call replaces the previous one.
     */
    fun setListener(onDeleteButton: (ProductDetailsBottomView) -> Unit) {
        listener = object : ProductDetailsBottomViewListener {
            override fun onDeleteButton(sender: ProductDetailsBottomView) {
                onDeleteButton(sender)
            }
        }
    }

    fun setText(aCaption:String) {
        captionLabel.text = aCaption
    }

}
