/*
 * Shows the same content row, but the base init inflates the colored layout through this override.
 * That layout must contain the same view ids the base looks up.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.evvaren.instructionmanualapp.R

public class ProductDetailsColoredContentView(context: Context) : ProductDetailsContentView(context) {

    override protected fun getLayout(context: Context): View {
        return LayoutInflater.from(context).inflate(R.layout.productdetails_coloredcontentview, null)
    }
}
