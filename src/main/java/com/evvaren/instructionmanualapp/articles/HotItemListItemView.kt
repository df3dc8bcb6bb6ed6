/*
 * Binds a CurationArticle to a fixed-height list row, with a thumbnail on the left and a
 * category-colored info panel. The constructor sizes the row to 100dp high for an AbsListView and
 * pins the thumbnail to the left edge at 98dp wide. setCurationArticle then fills in texts, counts
 * and like state, and starts the thumbnail load. Like state is true if either OwnershipDataSet or
 * ReactionDataSet reports it, and it is passed unchanged to the callback set through
 * setOnLikeButtonPressed. The thumbnail's scale type and padding are chosen only after the image
 * load reports back.
 */
package com.evvaren.instructionmanualapp.articles

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.GenreIconView
import com.evvaren.instructionmanualapp.dataset.CurationDataSet
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.dataset.ReactionDataSet
import com.evvaren.instructionmanualapp.model.CurationArticle
import com.evvaren.instructionmanualapp.ownerships.OwnershipListItemAnimation

/**
 * ListView の row として使用するRichタイプのView.
 */
class HotItemListItemView(context: Context) : RelativeLayout(context) {

    /**
     * Called with the like state from binding time. While it is null, the like button does
     * nothing.
     */
    private var onLikeButtonPressed: ((isLiked: Boolean) -> Unit)? = null

    companion object {
        private const val TAG = "RichView"
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.ownershiplistview_richview, this)
        // Height is fixed at 100dp converted to pixels, and width fills the list.
        layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ApplicationData.sharedInstance().pixelWithDp(100))

        findViewById<TextView?>(R.id.nameLabel)?.let {
            // Below API 16 the name label keeps whatever line and truncation settings its layout
            // defines.
            if (Build.VERSION.SDK_INT >= 16) {
                // タイトル末尾を...で省略する
                it.setSingleLine()
                it.ellipsize =TextUtils.TruncateAt.END
            }
        }

        // Shows the unliked heart until setCurationArticle picks the image from the actual like
        // state.
        findViewById<ImageView?>(R.id.likeBaseImageView)?.setImageResource(R.drawable.ownershiplistview_heart_base)

        // 左側のImageViewのレイアウトを調整
        findViewById<ImageView?>(R.id.thumbImageView)?.let { imageView ->
            val imageWidth = ApplicationData.sharedInstance().pixelWithDp(98)
            // Full parent height, anchored left, top and bottom, so the 98dp-wide thumbnail spans
            // the whole 100dp row height.
            val layoutParams = RelativeLayout.LayoutParams(imageWidth, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutParams.addRule(ALIGN_PARENT_LEFT)
            layoutParams.addRule(ALIGN_PARENT_TOP)
            layoutParams.addRule(ALIGN_PARENT_BOTTOM)
            imageView.layoutParams = layoutParams
        }

    }

    fun setCurationArticle(curationArticle: CurationArticle?) {
        // A null article leaves the previous binding in place.
        if (curationArticle == null) {
            return
        }

        val categoryColor = curationArticle.categoryColor
        val visitCount = CurationDataSet.curationDataSet().visitCount(curationArticle)
        // True if either data set reports the product as liked. For example, a product liked only
        // through ReactionDataSet still shows the filled heart.
        val isLiked = OwnershipDataSet.dataSet().liked(curationArticle.productID)
                || ReactionDataSet.reactionDataSet().liked(curationArticle.productID)

        findViewById<TextView?>(R.id.captionLabel)?.text = curationArticle.caption
        // Remove extra line spacing added for fallback fonts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            findViewById<TextView?>(R.id.captionLabel)?.setFallbackLineSpacing(false)
        }
        findViewById<RelativeLayout?>(R.id.infoView)?.setBackgroundColor(categoryColor)

        findViewById<TextView?>(R.id.nameLabel)?.text = curationArticle.footerLabel1
        findViewById<TextView?>(R.id.providerLabel)?.text = curationArticle.footerLabel2
        findViewById<GenreIconView?>(R.id.genreIconView)?.setImageAsync(curationArticle.footerIconPath)

        findViewById<RelativeLayout?>(R.id.ownershiplistview_heart_wrapper)?.let {
            // A productID of 0 removes the heart area from layout instead of just hiding it.
            val visibility = if (curationArticle.productID == 0L) View.GONE else View.VISIBLE //いいね！ボタン
            it.visibility = visibility
        }

        findViewById<TextView?>(R.id.viewCountLabel)?.text = curationArticle.viewCountPrintable(visitCount)

        findViewById<TextView?>(R.id.likeCountLabel)?.let {
            // White over the filled heart base when liked, and the category color over the plain
            // base otherwise.
            it.setTextColor(when (isLiked) {
                true -> Color.WHITE
                else -> categoryColor
            })
            it.text = curationArticle.likeCountPrintable(isLiked)
        }
        findViewById<ImageView?>(R.id.likeBaseImageView)?.setImageResource(when (isLiked) {
            true -> R.drawable.ownershiplistview_heart_on_base
            else -> R.drawable.ownershiplistview_heart_base
        })

        // likeButton
        findViewById<ImageButton?>(R.id.likeButton)?.let {
            it.setOnClickListener {
                // Passes the like state computed at bind time, not a fresh lookup.
                onLikeButtonPressed?.invoke(isLiked)
            }
        }

        // thumbnailImageView
        findViewById<ImageView?>(R.id.thumbImageView)?.let { imageView ->
            val targetSize = CacheManager.Size(ApplicationData.sharedInstance().pixelWithDp(106), ApplicationData.sharedInstance().pixelWithDp(106))
            val folderName = curationArticle.imageUrl
            val noImge = BitmapFactory.decodeResource(this.resources, R.drawable.common_noimage)
            // The callback's second argument decides the look. A NORMAL_WITH_MARGIN article, or
            // any article whose load reports false, gets FIT_CENTER with 4dp padding. A loaded
            // image in any other style gets CENTER_CROP with no padding and fills the slot.
            CacheManager.loadImage(imageView, folderName, noImge, targetSize) { _, isLoaded ->
                val isFullThumb = curationArticle.style != CurationArticle.HeadlineStyle.NORMAL_WITH_MARGIN && isLoaded
                imageView.scaleType = when (isFullThumb) {
                    true -> ImageView.ScaleType.CENTER_CROP
                    else -> ImageView.ScaleType.FIT_CENTER
                }
                val padding = ApplicationData.sharedInstance().pixelWithDp(when (isFullThumb) {
                    true -> 0
                    else -> 4
                })
                imageView.setPadding(padding, padding, padding, padding)
            }
        }
    }

    fun setOnLikeButtonPressed(onLikeButton: ((isLiked: Boolean) -> Unit)?) {
        onLikeButtonPressed = onLikeButton
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)

        // Pressed feedback is delegated so this row animates the same way as the headline rows.
        OwnershipListItemAnimation.setPressed(this, pressed)
    }
}
