/*
 * Shows a curator's comment on an article as a list row 145 dp high, tinted with the category
 * color. The init inflates the layout and keeps the caption, curator image, curator name and
 * message views. setCurationArticle then fills them.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.model.CurationArticle

class ProductDetailsCuratorView(context: Context) : FrameLayout(context) {
    private val captionLabel: TextView
    private val curatorImageView: ImageView
    private val curatorLabel: TextView
    private val messageLabel: TextView

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.productdetails_curatorview2, null)
        addView(view);

        layoutParams = AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, ApplicationData.sharedInstance().pixelWithDp(145));
        captionLabel = view.findViewById<TextView>(R.id.captionLabel);
        curatorImageView = view.findViewById<ImageView>(R.id.curatorImageView);
        curatorLabel = view.findViewById<TextView>(R.id.curatorLabel);
        messageLabel = view.findViewById<TextView>(R.id.messageLabel);

        // setFallbackLineSpacing exists only from API 28. Turning it off keeps fallback fonts from
        // raising the line height of the caption and message.
        if (Build.VERSION.SDK_INT >= 28) {
            captionLabel.setFallbackLineSpacing(false);
            messageLabel.setFallbackLineSpacing(false);
        }
    }

    /**
     * article.curator must be non-null, or the !! calls throw a NullPointerException.
     */
    fun setCurationArticle(article: CurationArticle, categoryColor: Int) {
        setBackgroundColor(categoryColor);
        captionLabel.text = article.caption;
        messageLabel.text = article.comment;
        curatorLabel.text = article.curator!!.name;
        CacheManager.loadImage(curatorImageView, article.curator!!.iconURL, null, null);
    }
}
