/*
 * Binds a CurationArticle to a headline-style list row with texts, genre icon, view and like
 * counts, like state and a large header image. Like state is read from both OwnershipDataSet and
 * ReactionDataSet, and the row counts as liked if either reports it. The like button only forwards
 * that state to the callback registered through setOnLikeButtonPressed; the row changes nothing
 * itself when it is pressed. Pressed feedback is handed to OwnershipListItemAnimation.
 */
package com.evvaren.instructionmanualapp.articles

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.GenreIconView
import com.evvaren.instructionmanualapp.dataset.CurationDataSet
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.dataset.ReactionDataSet
import com.evvaren.instructionmanualapp.model.CurationArticle
import com.evvaren.instructionmanualapp.ownerships.OwnershipListItemAnimation

/**
 * リストの row として使用するHeadline付きのView.
 */
class HotItemListHeadlineView(context: Context) : LinearLayout(context) {

    /**
     * Receives the like state the row was bound with. While it is null, clicks on the like button
     * do nothing.
     */
    private var onLikeButtonPressed: ((isLiked: Boolean) -> Unit)? = null

    companion object {
        private const val TAG = "HeadlineView"
        var ASPECT_RATIO = 0.525f //画像の縦横比
    }

    init {
        // Inflating with this view as root attaches the layout's children to it and returns this
        // view. The params below therefore land on the row itself: full width and content height
        // for a RecyclerView.
        val view = LayoutInflater.from(context).inflate(R.layout.ownershiplistview_headlineview, this)
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    }

    fun setCurationArticle(curationArticle: CurationArticle?) {
        // A null article leaves the row showing whatever it was last bound to.
        if (curationArticle == null) {
            return
        }

        val categoryColor = curationArticle.categoryColor
        val visitCount = CurationDataSet.curationDataSet().visitCount(curationArticle)
        val isLiked = OwnershipDataSet.dataSet().liked(curationArticle.productID)
                || ReactionDataSet.reactionDataSet().liked(curationArticle.productID)
        // 0 and 4 are View.VISIBLE and View.INVISIBLE. The shading mask and caption show only for
        // HEADLINE_WITH_SHADOW; in other styles they keep their space but stay hidden.
        val showMask = if (curationArticle.style === CurationArticle.HeadlineStyle.HEADLINE_WITH_SHADOW) 0 else 4

        setBackgroundColor(categoryColor)

        findViewById<ImageView?>(R.id.headlineImageMaskView)?.visibility = showMask
        findViewById<TextView?>(R.id.captionLabel)?.visibility = showMask

        findViewById<TextView?>(R.id.captionLabel)?.text = curationArticle.caption
        findViewById<TextView?>(R.id.subcaptionLabel)?.text = curationArticle.footerLabel1
        findViewById<TextView?>(R.id.providerLabel)?.text = curationArticle.footerLabel2
        findViewById<GenreIconView?>(R.id.genreIconView)?.setImageAsync(curationArticle.footerIconPath)

        findViewById<View?>(R.id.ownershiplistview_heart_wrapper)?.let {
            // A productID of 0 means there is no product to like, so the whole heart area is
            // removed from layout.
            val visibility = if (curationArticle.productID == 0L) View.GONE else View.VISIBLE //いいね！ボタン
            it.visibility = visibility
        }

        findViewById<TextView?>(R.id.viewCountLabel)?.text = curationArticle.viewCountPrintable(visitCount)

        findViewById<TextView?>(R.id.likeCountLabel)?.let {
            it.text = curationArticle.likeCountPrintable(isLiked)
            // Liked rows draw the count in white over the filled heart base. Unliked rows draw it
            // in the category color over the plain base.
            it.setTextColor(when (isLiked) {
                true -> Color.WHITE
                else -> categoryColor
            })
        }

        findViewById<ImageView?>(R.id.likeBaseImageView)?.setImageResource(when (isLiked) {
            true -> R.drawable.ownershiplistview_heart_on_base
            else -> R.drawable.ownershiplistview_heart_base
        })

        // likeButton
        findViewById<ImageButton?>(R.id.likeButton)?.let {
            it.setOnClickListener {
                // isLiked was captured at bind time, so the callback gets the state from the last
                // setCurationArticle call, not a fresh lookup.
                onLikeButtonPressed?.invoke(isLiked)
            }
        }

        // headlineImageView
        findViewById<ImageView?>(R.id.headlineImageView)?.let { imageView ->
            val folderName = curationArticle.imageUrl
            val noImge = BitmapFactory.decodeResource(this.resources, R.drawable.common_noimage)

            // レイアウト後のサイズで画像を読み込む
            imageView.post {
                // Runs after layout, when width and height have been measured. Read any earlier,
                // both would be 0.
                val targetSize = CacheManager.Size(imageView.width, imageView.height)
                CacheManager.loadImage(imageView, folderName, noImge, targetSize, R.drawable.ownershiplistview_header_no_image)
            }
        }
    }

    fun setOnLikeButtonPressed(onLikeButton: ((isLiked: Boolean) -> Unit)?) {
        onLikeButtonPressed = onLikeButton
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)

        // Pressed feedback is delegated so this row and other list rows share the same animation.
        OwnershipListItemAnimation.setPressed(this, pressed)
    }
}
