/*
 * Builds the technical support panel. The constructor inflates the layout into this view, shows
 * the given subscription status text and sets the start button's title. A tap on that button runs
 * the given callback.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.evvaren.instructionmanualapp.R

class TechnicalSupportView(
    context: Context,
    buttonTitle: String,
    subscriptionStatus: String,
    onStartSupportListener: () -> Unit
) : ConstraintLayout(context) {
    init {
        LayoutInflater.from(context).inflate(R.layout.technical_support_view, this)
        val supportStatusText = findViewById<TextView>(R.id.supportStatusText)
        supportStatusText.text = subscriptionStatus
        val supportStartButton: Button = findViewById<Button>(R.id.supportStartButton)
        supportStartButton.text = buttonTitle
        supportStartButton.setOnClickListener { onStartSupportListener() }
    }
}
