/*
 * Builds one collapsible section of a product details screen from a ProductDetailsSection and
 * fills it with product, ownership and article data. The init block inflates a shared layout, then
 * uses the section style to pick which child views go into the contents area. It ends with a call
 * to reloadProductDetailsSection, which can be called again later to refresh those children in
 * place. For some styles, reload finds children by their index, so it relies on the child order
 * that init created. setExpand and expandAnimation share the expanded and childHeight fields to
 * animate every row's height open or closed. User actions go out through Listener.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.evvaren.instructionmanualapp.AdManager
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.dataset.OwnershipPhotoSet
import com.evvaren.instructionmanualapp.model.CurationArticle
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.Product
import com.evvaren.instructionmanualapp.model.ProductContent
import com.evvaren.instructionmanualapp.model.ProductVariation

/**
 * hotItemVariation is only used by the header style, when there is no ownership. adManagerLower is
 * only used by the rectangle-ads style.
 */
class ProductDetailsSectionView(
    context: Context,
    attrs: AttributeSet?,
    val listener: Listener,
    val section: ProductDetailsSection,
    val product: Product,
    val ownership: Ownership?,
    val article: CurationArticle?,
    hotItemVariation: Long,
    adManagerLower: AdManager?
) : LinearLayout(context, attrs) {

    /**
     * Starts true, so a section is treated as open until setExpand says otherwise.
     */
    private var expanded: Boolean = true
    /**
     * Row height saved on the most recent collapse and reused as the target height when the
     * section expands. It stays 0 until the first collapse.
     */
    private var childHeight: Int = 0

    /**
     * Each entry pairs a label string with an icon. The order of values() is also the row order:
     * init adds one row per entry, and reload matches row i to entry i.
     */
    enum class PersonalItem(val stringId: Int, val imageId: Int) {
        STATUS(R.string.product_details_status, R.drawable.productdetailsview_situation),
        LINE(R.string.product_details_line, R.drawable.productdetailsview_line),
        PURCHASED_DATE(R.string.product_details_purchased_date, R.drawable.productdetailsview_calendar),
        PURCHASED_PRICE(R.string.product_details_purchased_price, R.drawable.productdetailsview_price),
        WARRANTY_DATE(R.string.product_details_warranty_until, R.drawable.productdetailsview_warranty),
        DISCARDED_DATE(R.string.product_details_discarded_date, R.drawable.productdetailsview_dispose),
        VARIATION(R.string.product_details_variation, R.drawable.productdetailsview_buy),
        PHOTO(R.string.product_details_photos, R.drawable.productdetailsview_picture),
        FAVORITE(R.string.product_details_favorites, R.drawable.productdetailsview_bookmark),
        NOTE(R.string.product_details_notes, R.drawable.productdetailsview_memo)
    }

    init {

        // Inflates into this view itself, so the findViewById calls below search this section's
        // own hierarchy.
        LayoutInflater.from(context).inflate(R.layout.product_content_list_view, this)

        val toggleArea = findViewById(R.id.toggleArea) as RelativeLayout
        val nameLabel = findViewById(R.id.nameLabel) as TextView
        val contentsArea = findViewById(R.id.contentsArea) as LinearLayout
        val expandButton = findViewById(R.id.expandButton) as Button
        expandButton.setOnClickListener { setExpand(!expanded) }

        // Clears anything the layout put in the contents area, so it holds only the views this
        // style adds.
        contentsArea.removeAllViews()

        nameLabel.text = section.title
        // By default the header bar is hidden and the toggle is disabled. Only the styles below
        // that can collapse turn them back on.
        toggleArea.visibility = View.GONE
        expandButton.isEnabled = false

        val style = section.style
        if (style == ProductDetailsSection.STYLE_HEADER) {
            // The listener methods here are only filled in; reload later fills the header with
            // product or ownership data.
            val headerView = ProductDetailsHeaderView(context)
            headerView.setListener(object : ProductDetailsHeaderView.ProductDetailsHeaderViewListener {
                override fun onLikeButton(sender: View) {
                    // The like and bought callbacks are tagged with the top-of-page context, so
                    // the host can tell them from the bottom and curation buttons.
                    listener.onLikeButton(sender, LikeContext.WISH_PRODUCT_TOP)
                }

                override fun onBoughtButton(sender: View) {
                    listener.onBoughtButton(sender, BoughtContext.BOUGHT_PRODUCT_TOP)
                }

                override fun onVariationButton(sender: View) {
                    listener.onVariationButton(sender)
                }

                override fun onChangeNickname(sender: View, nickname: String) {
                    listener.onChangeNickname(sender, nickname)
                }

                override fun onProductImageClicked(sender: View) {
                    listener.onProductImageClicked(sender)
                }
            })
            contentsArea.addView(headerView)
        } else if (style == ProductDetailsSection.STYLE_HEADER_FA_SMKL) {

            val headerView = ProductDetailsHeaderSmklView(context)
            headerView.setProduct(product, ownership) { listener.onSmklClicked() }
            contentsArea.addView(headerView)
        } else if (style == ProductDetailsSection.STYLE_HEADLINE) {

            if (article != null) {
                // Passes 0 as the ownership id when the product is not owned. Without an article,
                // no view is added, and reload handles that missing child.
                val headView = ProductDetailsHeadLineView(context,
                    article, ownership?.ownershipId ?: 0)
                contentsArea.addView(headView)
            }
        } else if (style == ProductDetailsSection.STYLE_ARTICLE) {

            if (article != null) {
                val curatorView = ProductDetailsCuratorView(context)
                curatorView.setCurationArticle(article, product.category.color)
                contentsArea.addView(curatorView)
            }
        } else if (style == ProductDetailsSection.STYLE_PICKUP) {

            // Only contents with pick-up data get a cell, and a null name becomes an empty title.
            for (pc in section.contents) {
                if (pc.pickUp != null) {
                    val contentView = ProductDetailsRichContentView(context)
                    val pickUpContent = pc.pickUp
                    val pickUpTitle = pc.name ?: ""
                    contentView.setPickupContent(pickUpContent, pickUpTitle, product.category.color)
                    contentView.setOnClickListener { listener.openContent(pc) }
                    contentsArea.addView(contentView)
                }
            }
        } else if (style == ProductDetailsSection.STYLE_PERSONAL) {

            toggleArea.visibility = View.VISIBLE
            expandButton.isEnabled = true

            // Starts collapsed when the ownership is on the wish list, and expanded otherwise. The
            // rows do not exist yet at this point, so expandAnimation returns early and only the
            // icon and flag change.
            setExpand(!(ownership != null && ownership.isInWishList()))

            for (item in PersonalItem.values()) {
                // The rows are empty placeholders here. reloadProductDetailsSection fills row i
                // from PersonalItem entry i.
                contentsArea.addView(ProductDetailsContentView(context))
            }
            // Now that the rows exist, a collapsed section also collapses its rows.
            if (!expanded) setExpand(false)
        } else if (style == ProductDetailsSection.STYLE_RECTANGLE_ADS) {

            if (adManagerLower != null) {
                contentsArea.addView(ProductDetailsAdView(context, null, adManagerLower))
            }
        } else if (style == ProductDetailsSection.STYLE_FOOTER) {
            // An owned product gets an unregister button. It also gets a second button for
            // deleting network device info when networkInfo is present. A product that is not
            // owned gets a wish button instead.
            if (ownership != null) {

                val bottomView = ProductDetailsBottomView(context)
                bottomView.setListener { listener.onDeleteButton() }
                bottomView.setText(context.resources.getString(R.string.product_details_unregist_button))
                contentsArea.addView(bottomView)

                val available = ownership.networkInfo != null
                if (available) {
                    val networkBottom = ProductDetailsBottomView(context)
                    networkBottom.setListener { listener.onDeleteNetworkDeviceInfo() }
                    networkBottom.setText(context.resources.getString(R.string.product_details_delete_network_device_info_button))
                    contentsArea.addView(networkBottom)
                }
            } else {
                val wishView = ProductDetailsWishButtonView(context)
                wishView.onLikeButton = { sender -> listener.onLikeButton(sender, LikeContext.WISH_PRODUCT_BOTTOM) }
                contentsArea.addView(wishView)
            }
        } else if (style == ProductDetailsSection.STYLE_KAKAKU_COM_REVIEW) {

            for (c in section.contents) {
                // Uses the sixth destructuring component of each content as the URL for that
                // content's review request.
                val url = c.component6()

                val kakakuView = ProductDetailsKakakuComView(context,
                    ownership?.status, ownership?.ownershipId ?: 0, product.productID) {
                    intent -> listener.onKakakucomClicked(intent)
                }

                // The review cell is only added once its data has been loaded
                NetworkManager.getRequestWithURL(url ?: "", null) {
                    // A failed request or a response without JSON adds nothing, so the section
                    // stays hidden and cannot be toggled.
                    if(!it.ok()) return@getRequestWithURL

                    val json = it.resultAsJson ?: return@getRequestWithURL

                    kakakuView.setParamsWithJson(json)
                    // The header and toggle only appear once at least one review has loaded, and
                    // the view is added only after its data is set.
                    toggleArea.visibility = View.VISIBLE
                    expandButton.isEnabled = true
                    contentsArea.addView(kakakuView)
                }
            }
        } else if (style == ProductDetailsSection.STYLE_NORMAL || style == ProductDetailsSection.STYLE_OFFICIAL) {

            toggleArea.visibility = View.VISIBLE
            expandButton.isEnabled = true

            for (pc in section.contents) {
                // Official sections use the colored row subclass. Both kinds are tinted with the
                // category color and open their content on click.
                val contentView: ProductDetailsContentView = if (ProductDetailsSection.STYLE_OFFICIAL == section.style)
                    ProductDetailsColoredContentView(context)
                else
                    ProductDetailsContentView(context)

                contentView.setProductContent(pc, ownership)
                contentView.setBackgroundColor(product.category.color)
                contentView.setOnClickListener { listener.openContent(pc) }
                contentsArea.addView(contentView)
            }
        } else if (style == ProductDetailsSection.STYLE_TECHNICAL_SUPPORT) {

            for (c in section.contents) {
                // Shown inside the loop, so an empty contents list leaves the section header
                // hidden.
                toggleArea.visibility = View.VISIBLE
                expandButton.isEnabled = true
                val name = c.name ?: ""
                // Reads the optional "status" key from the content's extra JSON and uses empty
                // text when it is missing.
                val status = c.extraDataJson?.getStringOrNull("status") ?: ""
                contentsArea.addView(TechnicalSupportView(context, name, status) { listener.openContent(c) })
            }
        }

        // Fills the children created above. reload assumes the child order and types built here.
        reloadProductDetailsSection(product, ownership, article, hotItemVariation)
    }

    /**
     * Updates the flag, shows the open icon when collapsed and the close icon when expanded, and
     * then animates the rows.
     */
    fun setExpand(expand: Boolean) {
        val expandImageView = findViewById(R.id.expandImageView) as ImageView

        this.expanded = expand

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The overload that takes a theme needs Lollipop. Older versions use the overload
            // without a theme.
            val expandDrawable = resources.getDrawable(if (!expanded) R.drawable.productdetailsview_open_btn else R.drawable.productdetailsview_close_btn, context.theme)
            expandImageView.setImageDrawable(expandDrawable)
        } else {
            val expandDrawable = resources.getDrawable(if (!expanded) R.drawable.productdetailsview_open_btn else R.drawable.productdetailsview_close_btn)
            expandImageView.setImageDrawable(expandDrawable)
        }

        expandAnimation(expanded)
    }

    /**
     * Animates the layout height of every child in the contents area. All children get the same
     * height value, taken from the first child.
     */
    private fun expandAnimation(expanded: Boolean) {
        val contentsArea = findViewById(R.id.contentsArea) as LinearLayout

        // With no rows there is nothing to measure or animate. This happens during init before the
        // personal rows are added, and in review sections before any request succeeds.
        if (contentsArea.childCount == 0) return

        // On collapse, the first row's measured height becomes the saved height. For example, if
        // the first row measures 120 px, every row animates from 120 to 0, and a later expand
        // animates from 3 to 120.
        val height = contentsArea.getChildAt(0).measuredHeight
        if (!expanded) {
            childHeight = height
        }

        // When expanding before any collapse has happened, childHeight is 0, so the rows animate
        // from 3 to 0.
        val anim = ValueAnimator.ofInt(if (!expanded) this.childHeight else 3, if (!expanded) 0 else this.childHeight)
        anim.addUpdateListener { valueAnimator ->
            for (i in 0 until contentsArea.childCount) {
                val v = contentsArea.getChildAt(i)
                val params = v.layoutParams
                params.height = valueAnimator.animatedValue as Int
                v.layoutParams = params
            }
        }
        // Only on expand, the fixed heights are reset to WRAP_CONTENT when the animation ends, so
        // each row fits its own content and not the first row's height. After a collapse, the rows
        // stay at height 0.
        if (expanded) {
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    for (i in 0 until contentsArea.childCount) {
                        val v = contentsArea.getChildAt(i)
                        val params = v.layoutParams
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        v.layoutParams = params
                    }
                }
            })
        }
        // The integer resource is passed directly as the animator duration, which ValueAnimator
        // treats as milliseconds.
        anim.duration = resources.getInteger(R.integer.accordion_animation_sec).toLong()
        anim.start()
    }

    /**
     * Sets the label, icon and category-color background of one personal row. Only when there is
     * an ownership does it fill the note text, and a field that is missing leaves the text as it
     * was. The click handler is attached even when there is no ownership.
     */
    private fun setPersonalItem(view: ProductDetailsContentView, product: Product, ownership: Ownership?, item: PersonalItem) {
        val descriptionText = context.resources.getString(item.stringId)
        view.setDescription(descriptionText)
        view.iconImageView.setImageResource(item.imageId)

        val noteTextLabel = view.noteTextLabel
        view.setBackgroundColor(product.category.color)

        if (ownership != null) {
            when (item) {
                ProductDetailsSectionView.PersonalItem.STATUS -> {
                    val status: CharSequence = ownership.statusString(context)
                    // Shows a default status label when the ownership's status string is empty.
                    noteTextLabel.text = if (status.isEmpty())
                        context.resources.getString(R.string.product_details_default_status_label)
                    else status
                }

                ProductDetailsSectionView.PersonalItem.PURCHASED_DATE -> {
                    if (ownership.purchasedOn != null) {
                        noteTextLabel.text = ownership.purchasedOn.toDateString()
                    }
                }

                ProductDetailsSectionView.PersonalItem.PURCHASED_PRICE -> {
                    if (ownership.purchasedPrice != null) {
                        val taxIncludedString = ownership.taxIncludedString(context)
                        // Shows the price formatted for its currency, followed by the tax-included
                        // text in parentheses.
                        noteTextLabel.text = ApplicationData.sharedInstance().getCurrencyStringWithLocale(ownership.purchasedPrice, ownership.purchasedCurrency) + " (" + taxIncludedString + ")"
                    }
                }

                ProductDetailsSectionView.PersonalItem.WARRANTY_DATE -> {
                    if (ownership.warrantUntil != null) {
                        noteTextLabel.text = ownership.warrantUntil.toDateString()
                    }
                }

                ProductDetailsSectionView.PersonalItem.DISCARDED_DATE -> {
                    if (ownership.discardedOn != null) {
                        noteTextLabel.text = ownership.discardedOn.toDateString()
                    }
                }

                ProductDetailsSectionView.PersonalItem.VARIATION -> {
                    // Clears the text first, so an ID that matches no variation shows blank. If
                    // several variations match, the last match wins.
                    noteTextLabel.text = ""
                    val variationID = ownership.variationID
                    val len = product.variations.size
                    for (i in 0 until len) {
                        val variation = product.variations[i] as ProductVariation
                        if (variation.variationID == variationID) {
                            noteTextLabel.text = variation.name
                        }
                    }
                }

                ProductDetailsSectionView.PersonalItem.LINE -> {
                    if (ownership.line != null) {
                        noteTextLabel.text = ownership.line
                    }
                }

                ProductDetailsSectionView.PersonalItem.NOTE -> {
                    val note = ownership.note
                    // Shows only a fixed "memo entered" text, and only for a non-empty note; the
                    // note itself is not shown.
                    if (note != null && note.length != 0) {
                        noteTextLabel.text = context.resources.getString(R.string.product_details_memo_entered)
                    }
                }

                ProductDetailsSectionView.PersonalItem.PHOTO -> {
                    // The photo count comes from the shared photo set, not from the ownership
                    // object. A count of zero leaves the text unchanged.
                    val photoCount = OwnershipPhotoSet.photoSet().getPhotoCount(ownership)
                    if (photoCount > 0) {
                        noteTextLabel.text = context.resources.getString(R.string.product_details_photo_count, photoCount.toString())
                    }
                }

                ProductDetailsSectionView.PersonalItem.FAVORITE -> {
                    val bookmarksCount = ownership.bookmarks.size
                    if (bookmarksCount > 0) {
                        noteTextLabel.text = context.resources.getString(R.string.product_details_favorite_count, bookmarksCount.toString())
                    }
                }
            }
        }

        view.setOnClickListener { listener.openPersonalContent(item) }
    }

    /**
     * Refreshes the existing children without rebuilding them. Every branch here reads children by
     * index, so it depends on the layout that init built for the same style. Styles not handled
     * here are left as they are.
     */
    fun reloadProductDetailsSection(product: Product, ownership: Ownership?, article: CurationArticle?, hotItemVariation: Long) {
        val contentsArea = findViewById(R.id.contentsArea) as LinearLayout

        val style = section.style
        if (style == ProductDetailsSection.STYLE_HEADER) {
            // Init always adds the header as the only child, so this cast relies on that. An owned
            // product shows ownership details; otherwise the product is shown with
            // hotItemVariation.
            val headerView = contentsArea.getChildAt(0) as ProductDetailsHeaderView
            if (ownership != null) {
                headerView.setOwnership(ownership, product)
            } else {
                headerView.setProduct(product, hotItemVariation)
            }
        } else if (style == ProductDetailsSection.STYLE_HEADLINE) {

            val headLineListener = object : ProductDetailsHeadLineView.Listener {
                override fun onLike(sender: View, productId: Long) {
                    // Headline actions are tagged with the curation context, to tell them apart
                    // from the top and bottom buttons.
                    listener.onLikeButton(sender, LikeContext.WISH_PRODUCT_CURATION)
                }

                override fun onBought(sender: View) {
                    listener.onBoughtButton(sender, BoughtContext.BOUGHT_PRODUCT_CURATION)
                }

                override fun onReadArticle(article: CurationArticle) {
                    listener.onReadArticle(article)
                }
            }

            // No headline view exists when the section was built without an article
            val headView = contentsArea.getChildAt(0) as? ProductDetailsHeadLineView
            if (article != null) {
                headView?.refresh(article, ownership, headLineListener)
            }
        } else if (style == ProductDetailsSection.STYLE_PERSONAL) {

            val items = PersonalItem.values()
            for (i in items.indices) {
                val item = items[i]
                // Relies on the row order matching the PersonalItem order. For example, VARIATION
                // is entry 6, so it is child 6.
                val contentView = contentsArea.getChildAt(i) as ProductDetailsContentView
                if (item == ProductDetailsSectionView.PersonalItem.VARIATION) {
                    // The variation row is hidden when the product has no variations. It is still
                    // filled either way.
                    contentView.visibility = if (product.variations.isEmpty()) View.GONE else View.VISIBLE
                }
                setPersonalItem(contentView, product, ownership, item)
            }
        } else if (style == ProductDetailsSection.STYLE_FOOTER) {

            // Only ever shows the wish button again, and only when the product is not owned.
            if (ownership == null && contentsArea.getChildAt(0) is ProductDetailsWishButtonView) {
                (contentsArea.getChildAt(0) as ProductDetailsWishButtonView).visibility = View.VISIBLE
            }
        } else if (style == ProductDetailsSection.STYLE_HEADER_FA_SMKL && ownership != null &&
            contentsArea.getChildAt(0) is ProductDetailsHeaderSmklView) {
            (contentsArea.getChildAt(0) as ProductDetailsHeaderSmklView).setProduct(product, ownership) { listener.onSmklClicked() }
        }
    }

    /**
     * Callbacks to the host screen for every action a section can start. The context enums say
     * which button on the page was used.
     */
    interface Listener {
        fun onLikeButton(sender: View, context: LikeContext)
        fun onBoughtButton(sender: View, context: BoughtContext)
        fun onVariationButton(sender: View)
        fun onDeleteButton()
        fun onDeleteNetworkDeviceInfo()
        fun onReadArticle(article: CurationArticle)
        fun onChangeNickname(sender: View, nickname: String)
        fun onProductImageClicked(sender: View)
        fun openContent(content: ProductContent)
        fun openPersonalContent(item: ProductDetailsSectionView.PersonalItem)
        fun onSmklClicked()
        fun onKakakucomClicked(intent: Intent)
    }
}
