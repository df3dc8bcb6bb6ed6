/*
 * Builds the headline block for a curation article, with its like/buy action button. The init
 * fills the caption, provider, genre icon and article image once. refresh must then be called with
 * the current ownership and a Listener to draw the button state and attach the click handlers. The
 * button maps ownership status to images and actions: no ownership offers a like, not owned offers
 * a purchase, and any other status is shown as bought and does nothing when tapped.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.GenreIconView
import com.evvaren.instructionmanualapp.model.CurationArticle
import com.evvaren.instructionmanualapp.model.Ownership

class ProductDetailsHeadLineView(context: Context, article:CurationArticle, ownershiId:Long) : FrameLayout(context)  {

    public interface Listener {

        public fun onLike(sender: View, productId:Long)
        public fun onBought(sender: View)
        public fun onReadArticle(article:CurationArticle)
    }

    init {
        addView(LayoutInflater.from(getContext()).inflate(R.layout.productdetails_headlineview, null));

        (findViewById<View>(R.id.curation_caption) as TextView).text = article.caption;
        (findViewById<View>(R.id.curation_provider) as TextView).text = article.provider;
        (findViewById<View>(R.id.curation_pr_image) as GenreIconView).setImageAsync(article.detailsHeaderIconPath);

        val image = findViewById<View>(R.id.curation_image) as ImageView
        val defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.common_noimage)
        // Posting defers the load until after layout, so image.width and image.height are real
        // sizes rather than 0. The decoded common_noimage bitmap is passed as the default image.
        image.post {
            CacheManager.loadImage(image, article.imageUrl,
                    defaultImage, CacheManager.Size(image.width, image.height));
        }
    }

    /**
     * Each call replaces both click handlers, and the action handler keeps a reference to the
     * ownership object passed in here.
     */
    public fun refresh(article:CurationArticle, ownership:Ownership?, listener: Listener) {
        val status = ownership?.status;

        val likeButtonBase: Drawable?;
        val likeButtonFont: Drawable?;

        // The base is on_base when there is no ownership or the item is not owned, and off_base
        // for any other status.
        if (status != null && status != Ownership.OWNERSHIP_STATUS_NOT_OWNED) {
            likeButtonBase = getResources().getDrawable(R.drawable.off_base);
        } else {
            likeButtonBase = getResources().getDrawable(R.drawable.on_base);
        }

        if (status == null) {
            likeButtonFont = getResources().getDrawable(R.drawable.wish_off_font);
        } else if (status == Ownership.OWNERSHIP_STATUS_NOT_OWNED) {
            likeButtonFont = getResources().getDrawable(R.drawable.buy_off_font);
        } else {
            likeButtonFont = getResources().getDrawable(R.drawable.buy_on_font);
        }

        (findViewById<View>(R.id.curation_action_button_base) as ImageView).setImageDrawable(likeButtonBase);
        (findViewById<View>(R.id.curation_action_button_font) as ImageView).setImageDrawable(likeButtonFont);

        findViewById<View>(R.id.curation_read_button).setOnClickListener { listener.onReadArticle(article) };

        findViewById<View>(R.id.curation_action_button).setOnClickListener {
            // the status is read again at click time
            val currentStatus = ownership?.status;
            if (currentStatus == null) {
                listener.onLike(this, article.productID);
            }
            else if (currentStatus == Ownership.OWNERSHIP_STATUS_NOT_OWNED) {
                listener.onBought(this);
            }
        }

    }
}
