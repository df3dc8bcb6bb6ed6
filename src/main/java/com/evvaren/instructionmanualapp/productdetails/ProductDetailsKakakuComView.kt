/*
 * Builds a product-details panel from one review-summary JSON object and wires its buttons to open
 * content through the onOpenContent callback. setParamsWithJson is the single public entry point:
 * it parses the JSON and hands plain values to the private setters, which fill the inflated
 * layout. Those setters only write to views and attach click listeners. The moreRead flag is the
 * only state kept between clicks. The ownership status decides whether the ownership id goes to
 * EventTracker and whether the write-review button is shown at all.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evvaren.instructionmanualapp.ApiCommunicationService
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.common.PhotoExtractActivity
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.productcontent.WebContentActivity
import com.evvaren.instructionmanualapp.util.EventTracker
import java.util.Locale

/**
 * Intents are not started here but passed to onOpenContent, so the host decides how to launch
 * them; mOwnershipId is only meaningful when mOwnershipStatus is non-null.
 */
class ProductDetailsKakakuComView(
        context: Context, private val mOwnershipStatus: Ownership.Status?, private val mOwnershipId: Long, private val mProductId: Long, private val onOpenContent: (Intent) -> Unit) : LinearLayout(context) {

    /**
     * One row of the satisfaction breakdown, built from one entry of the summary's columns array.
     */
    internal class SatisfactionContent(var point: Float, var mainText: String, var subText: String)
    /**
     * status is a bit set of KAKAKUCOM_REREVIEW and KAKAKUCOM_TORISETSU_USER; imageUrlStrs and
     * imageComments are read from the same pictures array, so equal indexes describe the same
     * picture.
     */
    internal class UserReview(var point: Float, var name: String, var title: String, var date: String, var helpfulVotedCount: Int, var imageUrlStrs: List<String>, var imageComments: List<String>, var comment: String, var status: Int, var reviewType: String)

    companion object {
        /**
         * 再レビュー
         */
        const val KAKAKUCOM_REREVIEW = 0x01
        /**
         * トリセツユーザー
         */
        const val KAKAKUCOM_TORISETSU_USER = 0x02

        const val REVIEW_TYPE_PRO = "pro"
        const val REVIEW_TYPE_MONITOR = "monitor"
        const val REVIEW_TYPE_TEST_DRIVE = "testdrive"
        const val REVIEW_TYPE_CAMPAIGN = "campaign"
        const val REVIEW_TYPE_SHOP_STAFF = "shopstaff"
        const val REVIEW_TYPE_TEST = "test"
    }

    /**
     * Tracks whether the review comment is expanded; flipped by the read-more button listener.
     */
    private var moreRead = false

    /**
     * A null status counts as not owned, so tracker events then carry null instead of
     * mOwnershipId.
     */
    private val isOwned = mOwnershipStatus != null

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.productdetails_kakakucomview, this)
    }

    /**
     * The top stars line doubles as the toggle for the breakdown pulldown.
     */
    private fun setSatisfactionAverage(point: Float, reviewCount: Int) {
        val view: ProductDetailsKakakuComStarsLineTopView =
                this.findViewById(R.id.kakakucomStarsLineTop)

        val string: String = resources.getString(R.string.product_details_kakakucom_satisfaction)
        view.init(point, string, reviewCount)
        view.setOnClickListener {
            val pullDown: LinearLayout = this.findViewById(R.id.pullDownSatisfactions)
            val visibility = if (pullDown.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            // Reads the visibility before it is changed, so the chevron gets true when the
            // pulldown was open and is about to close.
            view.setChevron(pullDown.visibility == View.VISIBLE)
            pullDown.visibility = visibility
        }
    }

    private fun setSatisfactionContents(contents: List<SatisfactionContent>) {
        val pulldown: LinearLayout = this.findViewById(R.id.pullDownSatisfactions)
        // Clearing first lets repeated calls replace rather than append rows; an empty list leaves
        // the pulldown empty.
        pulldown.removeAllViews()
        val lines = ArrayList<ProductDetailsKakakuComStarsLineView>()
        for (content in contents) {
            lines.add(ProductDetailsKakakuComStarsLineView(context, null))
            lines.last().init(content.point, content.mainText, content.subText)
            pulldown.addView(lines.last())
        }
    }

    private fun setUserReview(userReview: UserReview) {
        (this.findViewById(R.id.kakakucomUserStars) as ProductDetailsKakakuComStarsLineTopView).init(userReview.point, "", -1)
        val view: ProductDetailsKakakuComStarsLineTopView = this.findViewById(R.id.kakakucomUserStars)
        view.setChevronVisibility(false)
        (this.findViewById(R.id.userName) as TextView).text = resources.getString(R.string.product_details_kakakucom_user_name, userReview.name)
        // Each flag is tested with a bitwise and, e.g. status 0x02 hides the re-review icon and
        // shows the other one.
        makeIconVisible(this, userReview.status and KAKAKUCOM_REREVIEW != 0, R.id.kakakucomUserStatusReReview)
        makeIconVisible(this, userReview.status and KAKAKUCOM_TORISETSU_USER != 0, R.id.kakakucomUserStatusTorisetsu)
        makeIconVisible(this, userReview.reviewType == REVIEW_TYPE_PRO, R.id.kakakucomUserStatusPro);
        makeIconVisible(this, userReview.reviewType == REVIEW_TYPE_MONITOR, R.id.kakakucomUserStatusMonitor);
        makeIconVisible(this, userReview.reviewType == REVIEW_TYPE_CAMPAIGN, R.id.kakakucomUserStatusCampaign);
        makeIconVisible(this, userReview.reviewType == REVIEW_TYPE_SHOP_STAFF, R.id.kakakucomUserStatusShopStaff);
        // "test" and "testdrive" share one icon; an unrecognised or blank reviewType hides every
        // type icon.
        makeIconVisible(this, userReview.reviewType == REVIEW_TYPE_TEST || userReview.reviewType == REVIEW_TYPE_TEST_DRIVE, R.id.kakakucomUserStatusTest);
        (this.findViewById(R.id.kakakucomUserCommentTitle) as TextView).text = userReview.title
        (this.findViewById(R.id.kakakucomUserCommentDate) as TextView).text = userReview.date
        (this.findViewById(R.id.kakakucomUserReviewVotedCount) as TextView).text =
                resources.getString(R.string.product_details_kakakucom_review_voted_count, userReview.helpfulVotedCount)

        val picturesLayout = this.findViewById(R.id.userPictures) as LinearLayout
        // Removes pictures from any earlier call before adding the new ones.
        picturesLayout.removeAllViews()
        for ((index, userReviewImageUrlStr) in userReview.imageUrlStrs.withIndex()) {
            val iv = ImageView(context)
            val url = userReviewImageUrlStr
            val comment = userReview.imageComments[index]
            // The click listener, caption and both views are only set up inside the callback
            // passed to loadImage, so each picture and its caption are added to picturesLayout
            // together from there.
            CacheManager.loadImage(iv, url, null, null) { _, _ ->
                 iv.setOnClickListener {
                      onOpenContent.invoke(PhotoExtractActivity.newIntentForUrl(context, url, resources.getString(R.string.product_details_kakakucom_user_picture)))
                 }

                val tv = TextView(context)
                tv.gravity = Gravity.CENTER_HORIZONTAL
                tv.text = comment
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.kakakucom_text_size_sub_title))
                // Padding goes on the image, setting a gap above it and a smaller one between it
                // and its caption.
                iv.setPadding(0, resources.getDimension(R.dimen.setting_small_mergin).toInt(), 0, resources.getDimension(R.dimen.setting_half_small_mergin).toInt())

                picturesLayout.addView(iv)
                picturesLayout.addView(tv)
            }
        }

        val commentView = this.findViewById<TextView>(R.id.userComments)
        val moreReadButton = this.findViewById<TextView>(R.id.moreReadButton)
        commentView.text = userReview.comment

        // Toggles between the full comment with pictures and a four-line comment without them;
        // only expanding sends a tracker event.
        moreReadButton.setOnClickListener {
            if (!moreRead) {
                moreRead = true;

                commentView.maxLines = Int.MAX_VALUE
                moreReadButton.text = resources.getString(R.string.product_details_kakakucom_close_more_read)

                EventTracker.Event.KakakuReadMoreReview(mProductId, if (isOwned) mOwnershipId else null).send()
                findViewById<View>(R.id.userPictures).visibility = View.VISIBLE
            } else {
                moreRead = false;

                commentView.maxLines = 4
                moreReadButton.text = resources.getString(R.string.product_details_kakakucom_more_read)

                findViewById<View>(R.id.userPictures).visibility = View.GONE
            }
        }
    }

    /**
     * Shows or hides one view by id; every hidden case uses GONE, so the icon takes no space.
     */
    private fun makeIconVisible(view: ProductDetailsKakakuComView, visible: Boolean, viewId: Int) {
        if (visible) {
            view.findViewById<View>(viewId).visibility = View.VISIBLE
        } else {
            view.findViewById<View>(viewId).visibility = View.GONE
        }
    }

    /**
     * The listener captures reviewUrl; calling this again replaces it.
     */
    private fun setMoreReviewButton(reviewUrl: String) {
        findViewById<View>(R.id.kakakucomMoreReviews).setOnClickListener {
            EventTracker.Event.KakakuOpenReadReview(reviewUrl, mProductId, if (isOwned) mOwnershipId else null).send()

            val title = resources.getString(R.string.product_details_kakakucom_review_title)
            val uri = Uri.parse(reviewUrl)
            // The review page opens in the app's own web screen with FLAG_ACTIVITY_NEW_TASK set.
            onOpenContent.invoke(WebContentActivity.newIntent(context, uri, title).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
        }
    }

    private fun setPostReviewButton(postingUrl: String) {
        findViewById<View>(R.id.kakakucomWriteReviews).setOnClickListener {
            EventTracker.Event.KakakuOpenWriteReview(postingUrl, mProductId, if (isOwned) mOwnershipId else null).send()

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(postingUrl))
            onOpenContent.invoke(intent)
            // After the posting URL is handed off as an ACTION_VIEW intent, the API communication
            // service is started as well.
            context.startService(ApiCommunicationService.newIntent(context))
        }
    }

    /**
     * Missing fields fall back to zero, blank or null through the SafeJSONObject getters, so
     * sections are hidden rather than failing.
     */
    fun setParamsWithJson(jsonObject: SafeJSONObject) {
        val totalSatisfactionObject = jsonObject.getJSONObject("evaluationPointSummary")
        val totalReviewCount = jsonObject.getIntOrZero("totalReviewsCount")
        // Without evaluationPointSummary the average shows as 0 together with the review count.
        setSatisfactionAverage(if (totalSatisfactionObject == null) 0F else totalSatisfactionObject.getDoubleOrZero("satisfactionPoint").toFloat(), totalReviewCount)

        totalSatisfactionObject?.let { summary ->
            summary.getJSONArray("columns")?.toList({
                SatisfactionContent(it.getDoubleOrZero("point").toFloat(), it.getStringOrBlank("label"), it.getStringOrBlank("description"))
            })?.let {
                setSatisfactionContents(it)
            } ?: setSatisfactionContents(emptyList())
        }

        // The block builds a UserReview from the review object passed to it and fills the single
        // user-review section.
        jsonObject.getJSONArray("reviews")?.first {
            val reviewer = it.getJSONObject("reviewer")
            val name = reviewer?.getStringOrBlank("nickName") ?: ""
            val title = it.getStringOrBlank("title")
            // A missing or unparsable postedDate gives an empty date string.
            val date = it.getDateTimeOrNull("postedDate")?.format("yyyy年MM月dd日 HH:mm", Locale.JAPAN) ?: ""

            val point = it.getJSONObject("evaluationPoint")?.getDoubleOrZero("satisfactionPoint")?.toFloat() ?: 0F
            val helpfulVotedCount = it.getIntOrZero("helpfulVotedTotalCount")

            val imageUrlStrs = it.getJSONArray("pictures")?.toList { it.getStringOrBlank("imgUrl") } ?: listOf()
            val imageComments = it.getJSONArray("pictures")?.toList { it.getStringOrBlank("comment") } ?: listOf()

            val comment = it.getStringOrBlank("body")
            // Starts at 0 and ORs in each flag, e.g. isReReview true and isReviewViaTorisetsu
            // false gives 0x01.
            var status = 0
            status = status.or(if (it.getBooleanOrFalse("isReReview")) KAKAKUCOM_REREVIEW else 0)
            status = status.or(if (it.getBooleanOrFalse("isReviewViaTorisetsu")) KAKAKUCOM_TORISETSU_USER else 0)
            val reviewType = it.getStringOrBlank("reviewType")
            val userReview = UserReview(point, name, title, date, helpfulVotedCount, imageUrlStrs, imageComments, comment, status, reviewType)
            setUserReview(userReview)
        }
        // Hidden unconditionally, then shown again below only when both reviewUrl and a reviews
        // array are present.
        this.findViewById<View>(R.id.linearLayoutUser).visibility = View.GONE

        jsonObject.getStringOrNull("reviewUrl")?.let { reviewUrl ->
            jsonObject.getJSONArray("reviews")?.first { _ ->
                setMoreReviewButton(reviewUrl)
                this.findViewById<View>(R.id.linearLayoutUser).visibility = View.VISIBLE
            }
        }
        // Hidden by default; shown only for a postingUrl when the ownership status is non-null and
        // not OWNERSHIP_STATUS_NOT_OWNED.
        findViewById<View>(R.id.kakakucomWriteReviews).visibility = View.GONE

        jsonObject.getStringOrNull("postingUrl")?.let { postingUrl ->
            if (mOwnershipStatus != null && mOwnershipStatus != Ownership.OWNERSHIP_STATUS_NOT_OWNED) {
                setPostReviewButton(postingUrl)
                findViewById<View>(R.id.kakakucomWriteReviews).visibility = View.VISIBLE
            }
        }
    }
}
