/*
 * Builds a clickable navigation row: the constructor inflates the layout into this view, shows the
 * title and passes the icon URL to CacheManager, and a tap runs the given callback.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.R

class ProductDetailsNavigationContentView(
    context: Context,
    title: String,
    iconUrl: String?,
    onClickListener: () -> Unit
) : LinearLayout(context) {
    init {
        // With this view as the inflation root, inflate returns this view itself, so the click
        // listener covers the whole row.
        LayoutInflater.from(context).inflate(R.layout.productdetails_navigationcontentview, this)
            .setOnClickListener{ onClickListener() }

        val titleLabel = findViewById<TextView>(R.id.titleLabel)
        titleLabel.text = title

        val iconImageView = findViewById<ImageView>(R.id.iconImageView)
        CacheManager.loadImage(iconImageView, iconUrl, null, null)
    }
}
