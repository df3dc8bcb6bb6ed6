/*
 * Shows one product's details screen and keeps it in step with the server and with the local
 * ownership record. The keys (product, ownership, article ids and a context name) come from the
 * launch intent or saved state, and fetchDetails posts them to the server and caches the reply in
 * ContentsDataSet. refresh() redraws the screen from that cache and from OwnershipDataSet. It
 * rebuilds the section list first, then the navigation strip and the pull-up menu, because those
 * two need the section views the first step returns. Taps reach mListener, which opens content,
 * starts child editors whose results land in onActivityResult, or changes wish and bought status
 * through like() and buy().
 */
package com.evvaren.instructionmanualapp.productdetails

import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.AdManager
import com.evvaren.instructionmanualapp.ApiCommunicationService
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.UrlHandler
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.common.DateSelectActivity
import com.evvaren.instructionmanualapp.common.PriceEditActivity
import com.evvaren.instructionmanualapp.common.PullUpLinearLayout
import com.evvaren.instructionmanualapp.common.ScrollViewWithListeners
import com.evvaren.instructionmanualapp.common.ValueInputActivity
import com.evvaren.instructionmanualapp.common.ValueSelectActivity
import com.evvaren.instructionmanualapp.dataset.ContentsDataSet
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.dataset.OwnershipPhotoSet
import com.evvaren.instructionmanualapp.model.Contents
import com.evvaren.instructionmanualapp.model.CurationArticle
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.Product
import com.evvaren.instructionmanualapp.model.ProductContent
import com.evvaren.instructionmanualapp.model.ProductDetailsContext
import com.evvaren.instructionmanualapp.model.ReactionAndReferrer
import com.evvaren.instructionmanualapp.productcontent.InstructionManualActivity
import com.evvaren.instructionmanualapp.productcontent.WebContentActivity
import com.evvaren.instructionmanualapp.util.EventTracker

class ProductDetailsActivity : EventTracker.GATrackingAppCompatActivity() {
    /**
     * Identifies what the screen shows; it is replaced whole by reload(). An id of 0 means absent:
     * fetchDetails only sends ids above 0, and refresh only looks up the ownership when
     * ownershipId is above 0.
     */
    class Keys(
        val productId: Long,
        val ownershipId: Long,
        val articleId: Long,
        val productDetailsContext: ProductDetailsContext
    )

    /**
     * Set in onCreate before any other use, swapped by reload() and written out in
     * onSaveInstanceState.
     */
    internal lateinit var keys: Keys
    /**
     * Forces a fetch on the first onResume after onCreate even when cached contents already exist;
     * onResume clears it once that fetch is started.
     */
    private var justCreated = true
    /**
     * The Contents used for the last section build; refreshSectionViews compares new contents
     * against it to choose between reloading views in place and rebuilding them.
     */
    private var currentContents: Contents? = null
    private lateinit var mLinearLayout: LinearLayout
    /**
     * Null while the user has no ownership record for the product, and most editing actions then
     * do nothing. Each edit replaces it with the object returned by an OwnershipDataSet update
     * call instead of changing it in place.
     */
    internal var mOwnership: Ownership? = null
    /**
     * Filled by refresh() from the ownership lookup or from cached contents; it stays null until
     * one of them has data, and refreshSectionViews draws nothing while it is null.
     */
    private var mProduct: Product? = null
    /**
     * Variation chosen while there is no ownership to store it on; it is passed to every section
     * view and defaults to 0.
     */
    private var mHotItemVariation: Long = 0
    /**
     * Built once in createAdManager and handed to each section view; the banner manager below is
     * created lazily in the first onResume.
     */
    internal var mAdManagerLower: AdManager? = null
    private var mAdManagerBanner: AdManager? = null
    /**
     * Set when the nickname is edited so onPause can send one set-or-remove event; onResume clears
     * it.
     */
    private var mDirtyNickName = false

    /**
     * Receives callbacks from the section views; each handler either does its work inline or
     * forwards to a method of the activity.
     */
    internal val mListener = object : ProductDetailsSectionView.Listener {
        // Picks the content to open, builds an intent from its type, sends the matching tracking
        // event, then starts the intent and ApiCommunicationService.
        override fun openContent(content: ProductContent) {
            // Nothing can be opened without a URL, so the call ends here before any event is
            // logged.
            if (content.url.isNullOrEmpty()) return
            var validContent: ProductContent? = null

            // Fall back to the offline cache when the content is unavailable
            if (content.unavailableReason?.isEmpty() == false) {
                // For unavailable content the URL itself carries the real type and target URL as
                // the query parameters "type" and "url".
                val uri = Uri.parse(content.url)
                val type = uri.getQueryParameter("type")
                val urlString = uri.getQueryParameter("url")

                // Only pdf content gets the offline fallback, and only when a cached copy exists
                // for the inner URL. The replacement is built from the same JSON with type and url
                // overwritten, so every other field is kept.
                if (type == "pdf" && content.cacheExists(uri.getQueryParameter("url"))) {
                    validContent = ProductContent(
                        SafeJSONObject.Builder(content.json)
                            .put("type", type)
                            .put("url", urlString!!)
                            .build()
                    )
                }
            }

            // Only the pdf branch reads this resolved value; the phone and web branches below read
            // the original content directly.
            val content2 = validContent ?: content
            // Stays null when the URL handler takes the link itself, and then only the service is
            // started.
            val intent: Intent?
            when (content2.type) {
                "pdf" -> {
                    intent = InstructionManualActivity.newIntent(this@ProductDetailsActivity, content2, keys.productId, mProduct)

                    EventTracker.Event.ContentsOpenPdf(
                        content2.contentID, content2.url!!, keys.productId, mOwnership?.ownershipId, content.extraDataJson?.getStringOrNull("extra_content_type"), content.extraDataJson?.getLongOrNull("extra_content_id"), content.category?.name ?: ""
                    ).send()
                }
                "phone" -> {
                    // The content URL holds the number. ACTION_DIAL opens the dialer with the
                    // number filled in and does not place the call.
                    val uri = Uri.parse("tel:${content.url}")
                    intent = Intent(Intent.ACTION_DIAL, uri)

                    EventTracker.Event.ContentsOpenPhone(
                        content.contentID, content.url ?: "", keys.productId, mOwnership?.ownershipId, content.extraDataJson?.getStringOrNull("extra_content_type"), content.extraDataJson?.getLongOrNull("extra_content_id"), content.category?.name ?: ""
                    ).send()
                }
                else -> {
                    // An external browser URL takes precedence over in-app display and is handed
                    // to whatever app handles ACTION_VIEW for it.
                    intent = if (content.extBrowserUrl != null) {
                        val uri = Uri.parse(content.extBrowserUrl)
                        Intent(Intent.ACTION_VIEW, uri)
                    } else {
                        val handler = UrlHandler(this@ProductDetailsActivity)
                        val uri = Uri.parse(content.url)
                        // When hookTorisetsuUrl returns true the link counts as handled by
                        // UrlHandler, so no WebContentActivity is started.
                        if (handler.hookTorisetsuUrl(uri)) {
                            null
                        } else {
                            WebContentActivity.newIntentForContent(applicationContext, content, keys.productId)
                        }
                    }

                    EventTracker.Event.ContentsOpenWebpage(
                        content.contentID, content.url ?: "", keys.productId, mOwnership?.ownershipId, content.extraDataJson?.getStringOrNull("extra_content_type"), content.extraDataJson?.getLongOrNull("extra_content_id"), content.category?.name ?: ""
                    ).send()
                }
            }

            // If no installed app can handle the intent, ActivityNotFoundException is thrown. The
            // service start is then skipped as well, and a dialog naming the content type is shown
            // instead.
            try {
                if (intent != null) {
                    startActivity(intent)
                }
                startService(ApiCommunicationService.newIntent(this@ProductDetailsActivity))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                val dialog = AlertDialogFragment()
                dialog.showMessageWithCloseButton(
                    this@ProductDetailsActivity, resources.getString(
                        R.string.failed_open_content,
                        content.type
                    )
                )
            }
        }

        // Maps each personal row to its editor. Most editors need an existing ownership and
        // quietly do nothing without one; the variation picker also works for a product the user
        // has not registered.
        override fun openPersonalContent(item: ProductDetailsSectionView.PersonalItem) {
            when (item) {
                ProductDetailsSectionView.PersonalItem.STATUS -> {
                    editOwnershipStatus()
                }
                ProductDetailsSectionView.PersonalItem.PURCHASED_DATE -> {
                    editPurchasedDate()
                }
                ProductDetailsSectionView.PersonalItem.PURCHASED_PRICE -> {
                    editPurchasedPrice()
                }
                ProductDetailsSectionView.PersonalItem.WARRANTY_DATE -> {
                    editWarrantyDate()
                }
                ProductDetailsSectionView.PersonalItem.DISCARDED_DATE -> {
                    editDiscardedDate()
                }
                ProductDetailsSectionView.PersonalItem.VARIATION -> {
                    selectProductVariation()
                }
                ProductDetailsSectionView.PersonalItem.PHOTO -> {
                    openOwnerPhotosView()
                }
                ProductDetailsSectionView.PersonalItem.FAVORITE -> {
                    openOwnerBookmarksView()
                }
                ProductDetailsSectionView.PersonalItem.NOTE -> {
                    editOwnerNotes()
                }
                ProductDetailsSectionView.PersonalItem.LINE -> {
                    selectLines()
                }
                else -> {
                }
            }
        }

        override fun onDeleteButton() {
            confirmUnregister()
        }

        // The ownership is captured when the dialog opens, so the delete applies to that record
        // even if mOwnership changes before the user answers. Only YES deletes.
        override fun onDeleteNetworkDeviceInfo() {
            val ownership = mOwnership ?: return

            val dialog = AlertDialogFragment()
            dialog.setClickListener { alert: AlertDialogFragment, selected: Int ->
                when (selected) {
                    AlertDialogFragment.BUTTON_ID_YES -> {
                        ownership.deleteOwnershipNetworkInfo()
                    }
                }
            }

            dialog.show(
                this@ProductDetailsActivity.supportFragmentManager,
                resources.getString(R.string.product_details_delete_network_device_info_title),
                resources.getString(R.string.product_details_delete_network_device_info_message),
                AlertDialogFragment.BUTTON_ID_YES or AlertDialogFragment.BUTTON_ID_NO
            )
        }

        override fun onLikeButton(sender: View, context: LikeContext) {
            like(sender, context)
        }

        override fun onBoughtButton(sender: View, context: BoughtContext) {
            buy(sender, context)
        }

        override fun onVariationButton(sender: View) {
            selectProductVariation()
        }

        // The name is stored at once through the data set, and only the final state is reported
        // later in onPause. The dirty flag is set even when there is no ownership to update.
        override fun onChangeNickname(sender: View, nickname: String) {
            mDirtyNickName = true
            mOwnership?.let {
                mOwnership = OwnershipDataSet.dataSet().updateOwnershipWithString(it, "name", nickname)
            }
        }

        override fun onProductImageClicked(sender: View) {
            openPrimaryPhotosView()
        }

        override fun onSmklClicked() {
            selectSmkls()
        }

        override fun onKakakucomClicked(intent: Intent) {
            startActivity(intent)
        }

        // A null link becomes an empty URI and a null caption an empty title, so the web screen is
        // still opened.
        override fun onReadArticle(article: CurationArticle) {
            EventTracker.Event.CurationsClickArticleOnProduct(
                article.articleID, article.linkTo, keys.productId, mOwnership?.ownershipId
            ).send()
            val uri = Uri.parse(article.linkTo ?: "")
            val title = article.caption ?: ""
            startActivity(WebContentActivity.newIntent(applicationContext, uri, title))
        }
    }

    /**
     * Asks before deleting the ownership. The message shows the model number for the current
     * variation, using 0 when there is no ownership, and the confirm event is logged as soon as
     * the dialog opens.
     */
    private fun confirmUnregister() {
        val productModelNumberString = mProduct?.modelNumberWithVariation(mOwnership?.variationID ?: 0) ?: ""
        val message = applicationContext.resources.getString(R.string.product_details_confirm_unregister_message, productModelNumberString)

        val dialog = AlertDialogFragment()
        EventTracker.Event.OwnershipsConfirmDeleteOwnership(keys.productId).send()
        dialog.setClickListener { alert: AlertDialogFragment, which: Int ->
            alert.dismiss()
            // Every button dismisses the dialog, but only DELETE removes the record and logs the
            // deletion.
            if (which == AlertDialogFragment.BUTTON_ID_DELETE) {
                unregister()
                EventTracker.Event.OwnershipsDeleteOwnership(mOwnership?.ownershipId, keys.productId).send()
            }
        }
        dialog.show(
            supportFragmentManager, applicationContext.resources.getString(R.string.product_details_unregist), message,
            AlertDialogFragment.BUTTON_ID_DELETE or AlertDialogFragment.BUTTON_ID_CANCEL
        )
    }

    /**
     * Removes the local ownership and its photos that are still waiting to upload, then closes the
     * screen. Without an ownership it just closes.
     */
    private fun unregister() {
        val ownership = mOwnership
        if (ownership != null) {
            OwnershipDataSet.dataSet().deleteOwnership(ownership.ownershipId)
            OwnershipPhotoSet.photoSet().deletePendingPhotos(ownership.ownershipId)
        }

        finish()
    }

    /**
     * Marks the product as wished, which is stored as status NOT_OWNED. If it already has that
     * status the method returns before logging or showing anything.
     */
    private fun like(sender: View, context: LikeContext) {
        if (mOwnership?.status == Ownership.OWNERSHIP_STATUS_NOT_OWNED) {
            return
        }

        when (context) {
            LikeContext.WISH_PRODUCT_TOP ->
                EventTracker.Event.ProductsWishProductTop(keys.productId, mOwnership?.ownershipId).send()
            LikeContext.WISH_PRODUCT_BOTTOM ->
                EventTracker.Event.ProductsWishProductBottom(keys.productId, mOwnership?.ownershipId).send()
            LikeContext.WISH_PRODUCT_CURATION ->
                EventTracker.Event.ProductsWishProductCurationArticle(keys.productId, mOwnership?.ownershipId).send()
            LikeContext.WISH_PRODUCT_MENU ->
                EventTracker.Event.ProductsWishProductMenu(keys.productId, mOwnership?.ownershipId).send()
            else -> {}
        }

        // An existing ownership is updated locally and the screen reloads through the home API.
        // Without one, an ownership is created on the server; on success the screen reloads with
        // the new ownership id and article id 0, and on failure the error message is shown.
        mOwnership?.let {
            mOwnership =
                OwnershipDataSet.dataSet().updateOwnershipWithStatus(it, "status", Ownership.OWNERSHIP_STATUS_NOT_OWNED)

            reload(keys, true)
        } ?: run {
            APICommunicator.createOwnership(
                keys.productId, Ownership.OWNERSHIP_STATUS_NOT_OWNED, null, null, ReactionAndReferrer.LikeProduct(keys.productId)
            ) { e, ownership ->
                if (e != null) {
                    AlertDialogFragment().showMessageWithCloseButton(
                        this@ProductDetailsActivity, e.message
                    )
                } else if (ownership != null) {
                    this@ProductDetailsActivity.reload(
                        ProductDetailsActivity.Keys(
                            this@ProductDetailsActivity.keys.productId,
                            ownership.ownershipId,
                            0,
                            this@ProductDetailsActivity.keys.productDetailsContext
                        )
                    )
                }
            }
        }

        // The toast is shown right after the request is started, before the asynchronous creation
        // has finished or failed.
        val message = applicationContext.resources.getString(R.string.product_details_like_message)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Same flow as like(), but for status OWNED; it returns early when the product is already
     * owned.
     */
    private fun buy(sender: View, context: BoughtContext) {
        if (mOwnership?.status == Ownership.OWNERSHIP_STATUS_OWNED) {
            return
        }

        when (context) {
            BoughtContext.BOUGHT_PRODUCT_TOP ->
                EventTracker.Event.ProductsBoughtProductTop(keys.productId, mOwnership?.ownershipId).send()
            BoughtContext.BOUGHT_PRODUCT_CURATION ->
                EventTracker.Event.ProductsBoughtProductCurationArticle(keys.productId, mOwnership?.ownershipId).send()
            BoughtContext.BOUGHT_PRODUCT_MENU ->
                EventTracker.Event.ProductsBoughtProductMenu(keys.productId, mOwnership?.ownershipId).send()
            else -> {}
        }

        mOwnership?.let {
            mOwnership =
                OwnershipDataSet.dataSet().updateOwnershipWithStatus(it, "status", Ownership.OWNERSHIP_STATUS_OWNED)

            reload(keys, true)
        } ?: run {
            APICommunicator.createOwnership(
                keys.productId, Ownership.OWNERSHIP_STATUS_OWNED, null, null, ReactionAndReferrer.BoughtProduct(keys.productId)
            ) { e, ownership ->
                if (e != null) {
                    AlertDialogFragment().showMessageWithCloseButton(this@ProductDetailsActivity, e.message)
                } else if (ownership != null) {
                    this@ProductDetailsActivity.reload(
                        ProductDetailsActivity.Keys(
                            this@ProductDetailsActivity.keys.productId,
                            ownership.ownershipId,
                            0,
                            this@ProductDetailsActivity.keys.productDetailsContext
                        )
                    )
                }
            }
        }

        val message = applicationContext.resources.getString(R.string.product_details_bought_message)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Installs the new keys and refetches details. With withHomeApi it first redraws from local
     * data, then calls the home API, and only after that succeeds fetches details and redraws
     * again; a failure shows the error.
     */
    private fun reload(newKeys: Keys, withHomeApi: Boolean = false) {
        this.keys = newKeys

        if (withHomeApi) {
            this.refresh()

            APICommunicator.invokeHomeApi(
                {
                    // The ids are read from this.keys when the home API answers, so a later reload
                    // that replaces the keys changes what is fetched here.
                    this@ProductDetailsActivity.fetchDetails(
                        this@ProductDetailsActivity.keys.productId,
                        this@ProductDetailsActivity.keys.ownershipId,
                        this@ProductDetailsActivity.keys.articleId,
                        {
                            this@ProductDetailsActivity.refresh()
                        }
                    )
                },
                { err ->
                    AlertDialogFragment().showMessageWithCloseButton(
                        this@ProductDetailsActivity, err.message
                    )
                }
            )
        } else {
            fetchDetails(this.keys.productId, this.keys.ownershipId, this.keys.articleId) {
                this.refresh()
            }
        }
    }

    /**
     * Saves the keys so onCreate can rebuild them after the activity is recreated. The context is
     * stored by its name and read back through ProductDetailsContext.from.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(EXTRA_PRODUCT_ID, keys.productId)
        outState.putLong(EXTRA_OWNERSHIP_ID, keys.ownershipId)
        outState.putLong(EXTRA_ARTICLE_ID, keys.articleId)
        outState.putString(EXTRA_CONTEXT_NAME, keys.productDetailsContext.name)
    }

    /**
     * Builds the keys, starts the bottom ad, sets up the lower ad manager, and wires the scroll
     * and pull-up listeners. Data loading waits for onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_productdetails)
        mLinearLayout = findViewById(R.id.linearLayout)

        // Saved state is preferred over the launch extras. One of them must exist, and it must
        // contain a context name; missing ids read as 0.
        val bundle = savedInstanceState ?: intent.extras!!
        this.keys = Keys(
            bundle.getLong(EXTRA_PRODUCT_ID, 0),
            bundle.getLong(EXTRA_OWNERSHIP_ID, 0),
            bundle.getLong(EXTRA_ARTICLE_ID, 0),
            ProductDetailsContext.from(bundle.getString(EXTRA_CONTEXT_NAME)!!)
        )

        // The bottom AdView gets a plain request here; in onResume the banner AdManager is also
        // bound to this same view.
        val mAdLoaderOnBottom = this.findViewById<AdView>(R.id.adView)

        val adRequest = AdRequest.Builder().build()
        mAdLoaderOnBottom.loadAd(adRequest)

        // mOwnership has not been loaded yet at this point, so the lower ad manager is always
        // given HOT_ITEM from here.
        createAdManager()

        // The distance from the end of the content at which the bottom banner hides: the rectangle
        // ad height plus its padding on both sides plus the bottom view height. For example, 250 +
        // 2 × 16 + 56 gives 338 px.
        val scrollViewOffset =
            resources.getDimensionPixelSize(R.dimen.rectangle_ad_height) + resources.getDimension(R.dimen.rectangle_ad_padding) * 2 + resources.getDimension(R.dimen.product_details_bottom_view_height)

        val scrollView = this.findViewById<ScrollViewWithListeners>(R.id.scrollView)
        scrollView.setOnScrollChangedListener(object : ScrollViewWithListeners.OnScrollChangedListener {
            override fun onScrollChanged(view: View, x: Int, y: Int, oldX: Int, oldY: Int) {
                // Hide the bottom banner while the rectangle ad at the end of the page is in view
                val contentHeight = scrollView.getChildAt(0).height
                // With content 3000 px tall, a 1200 px viewport and a 338 px offset, the banner
                // hides once y reaches 3000 − 338 − 1200 = 1462.
                val reachedBottom = y + scrollView.height >= contentHeight - scrollViewOffset.toInt()
                findViewById<View>(R.id.adFrame).visibility = if (reachedBottom) View.INVISIBLE else View.VISIBLE
            }
        })

        // The cover sits behind the expanded pull-up menu, and tapping it closes the menu.
        val pullUpLayout = this.findViewById<PullUpLinearLayout>(R.id.pullup_layout)
        val coverView = this.findViewById<FrameLayout>(R.id.cover)
        pullUpLayout.pullUpListener = { expanded: Boolean ->
            coverView.visibility = if (expanded) View.VISIBLE else View.GONE
        }
        coverView.setOnClickListener {
            if (pullUpLayout.expanded) {
                pullUpLayout.setExpand(false)
            }
        }

        // Makes sure the first onResume after creation fetches fresh details.
        justCreated = true
    }

    /**
     * Posts a details request for the product and caches the JSON reply under the product, article
     * and ownership triple, then runs callback. On failure it shows the error and skips callback.
     */
    private fun fetchDetails(productId: Long, ownershipId: Long, articleId: Long, callback: () -> Unit) {
        val payload = NetworkManager.Payload()
        if (articleId > 0) {
            payload.put("article_id", articleId)
        }
        if (ownershipId > 0) {
            payload.put("ownership_id", ownershipId)
        }
        // The context always comes from the current keys, not from the parameters.
        payload.put("context", keys.productDetailsContext.name)

        var loadProductIdWindow: AlertDialogFragment? = null
        // A blocking dialog with no buttons is shown only when there is nothing to draw yet: no
        // product, or no cached contents for this triple. The response dismisses it whether it
        // succeeded or not.
        if (mProduct == null || !ContentsDataSet.dataSet().exists(productId, articleId, ownershipId)) {
            loadProductIdWindow = AlertDialogFragment()
            loadProductIdWindow.show(
                supportFragmentManager, getString(R.string.product_details_activity_launcher_load_product_id_title), getString(R.string.product_details_activity_launcher_load_product_id_message),
                AlertDialogFragment.BUTTON_ID_NONE
            )
        }
        NetworkManager.postRequestWithURL(
            ApplicationData.sharedInstance().apiDetailsURL(productId),
            payload
        ) { response ->
            loadProductIdWindow?.dismiss()
            val error = response.error
            if (!response.ok()) {
                AlertDialogFragment().showMessageWithCloseButton(this, error.message)
            } else {
                ContentsDataSet.dataSet().add(productId, articleId, ownershipId, response.json)
                callback()
            }
        }
    }

    /**
     * Tells the lower ad manager how the user relates to the product: null becomes HOT_ITEM,
     * NOT_OWNED becomes WISHED, and any other status becomes BOUGHT.
     */
    private fun createAdManager() {
        val status = mOwnership?.status
        val adsParams = when {
            status == null -> AdManager.OwnershipStatus.HOT_ITEM
            status == Ownership.OWNERSHIP_STATUS_NOT_OWNED -> AdManager.OwnershipStatus.WISHED
            else -> AdManager.OwnershipStatus.BOUGHT
        }

        mAdManagerLower = AdManager(this, AdManager.ADS_API_PARAMS_SCREEN_DETAILS_LOWER).apply {
            setOwnershipStatus(adsParams)
        }
    }

    /**
     * Returns a map from section id to its view, which the navigation strip and the pull-up menu
     * use as scroll targets. With no product it returns an empty map and leaves currentContents
     * unchanged.
     */
    private fun refreshSectionViews(contents: Contents?): Map<String, View> {
        val map: MutableMap<String, View> = mutableMapOf()
        val product = mProduct ?: return map

        // If the contents have no update compared with the last build, the existing views are
        // reloaded in place. Every child can be cast because this method is the only one that adds
        // views to mLinearLayout.
        if (contents != null && !contents.hasUpdate(currentContents)) {
            for (index in 0 until mLinearLayout.childCount) {
                val listView = mLinearLayout.getChildAt(index) as ProductDetailsSectionView

                listView.reloadProductDetailsSection(product, mOwnership, contents.article, mHotItemVariation)
                val section = listView.section
                section.id?.let {
                    map[it] = listView
                }
            }
        } else {
            // With null contents, or contents that do have an update, all section views are thrown
            // away and rebuilt.
            mLinearLayout.removeAllViews()
            for (section in createContentSections(contents)) {
                val listView = ProductDetailsSectionView(
                    this, null, mListener, section, product, mOwnership, contents?.article, mHotItemVariation, mAdManagerLower
                )
                mLinearLayout.addView(listView)
                section.id?.let {
                    map[it] = listView
                }

                // For a wished item, the personal and supply sections start collapsed.
                if (mOwnership?.isInWishList() == true) {
                    if (section.id == "personal") {
                        listView.setExpand(false)
                    } else if (section.id == "supply") {
                        listView.setExpand(false)
                    }
                }
            }
        }

        currentContents = contents
        return map
    }

    /**
     * Sends one nickname event per visit, depending on whether the name ended up empty, then
     * pauses both ad managers before the framework pause.
     */
    override fun onPause() {
        if (mDirtyNickName) {
            mOwnership?.let {
                if (it.name.isNullOrEmpty()) {
                    EventTracker.Event.OwnershipsRemoveNickname(keys.productId).send()
                } else {
                    EventTracker.Event.OwnershipsSetNickname(keys.productId).send()
                }
            }
        }

        mAdManagerBanner?.onPause()
        mAdManagerLower?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        mAdManagerBanner?.onDestroy()
        mAdManagerLower?.onDestroy()
        super.onDestroy()
    }

    /**
     * Redraws from cache at once, then fetches when this is the first display or nothing is cached
     * for the keys. The banner ad manager is created only once and resumed with the current
     * ownership id, or 0 when there is none.
     */
    override fun onResume() {
        super.onResume()

        // Android delivers onActivityResult before onResume, so this refresh also draws any edit
        // just returned by a child screen.
        refresh()

        // Fetch on first display, or when no cached contents exist
        val shouldUpdate = justCreated || !ContentsDataSet.dataSet().exists(keys.productId, keys.articleId, keys.ownershipId)
        if (shouldUpdate) {
            fetchDetails(keys.productId, keys.ownershipId, keys.articleId) {
                refresh()
            }
            justCreated = false
        }
        mDirtyNickName = false

        EventTracker.Event.ProductsOpenDetails(keys.productId).send()

        if (mAdManagerBanner == null) {
            val adManager = AdManager(this, AdManager.ADS_API_PARAMS_SCREEN_DETAILS).apply {
                initAds(
                    findViewById(R.id.adView),
                    findViewById(R.id.nativeView),
                    findViewById(R.id.adFrame)
                )
            }

            mAdManagerBanner = adManager
        }

        mAdManagerBanner?.onResume(
            keys.productId,
            mOwnership?.ownershipId ?: 0,
            null,
            null,
            keys.productDetailsContext
        )
    }

    /**
     * The layout is rebuilt after a configuration change so sizes and positions follow the new
     * configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        refresh()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onReturnClicked(v: View?) {
        finish()
    }

    /**
     * Back behaves exactly like the return button and finishes the screen.
     */
    override fun onBackPressed() {
        onReturnClicked(null)
    }

    /**
     * Shares the product's share URL as plain text and does nothing when there is none. The
     * service starts once the share chooser has been launched.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onShareClicked(v: View) {
        val shareURL = mProduct?.shareURL

        if (shareURL.isNullOrEmpty()) {
            return
        }

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, shareURL)
        startActivity(intent)
        startService(ApiCommunicationService.newIntent(this))
    }

    /**
     * Animates the scroll view's scrollY to the target's y position over 500 ms.
     */
    private fun scrollTo(target: View) {
        ObjectAnimator.ofInt(findViewById<ScrollViewWithListeners>(R.id.scrollView), "scrollY", target.y.toInt()).apply {
            duration = 500
            start()
        }
    }

    /**
     * Adds one navigation entry for each group that has a short title, an icon and a section view
     * with the same id. It also keeps track of the largest section y among those entries.
     */
    private fun refreshNavigationContentViews(contents: Contents?, sectionViews: Map<String, View>) {
        val layout = findViewById<LinearLayout>(R.id.navigationLayout)
        layout.removeAllViews()
        var requiredScrollViewHeight = 0f
        contents?.groups?.forEach { group ->
            if (group.shortTitle.isNullOrBlank()) return@forEach
            if (group.iconUrl.isNullOrBlank()) return@forEach
            val sectionView = sectionViews[group.id] ?: return@forEach

            requiredScrollViewHeight = requiredScrollViewHeight.coerceAtLeast(sectionView.y)

            layout.addView(
                ProductDetailsNavigationContentView(
                    this,
                    group.shortTitle,
                    group.iconUrl
                ) {
                    EventTracker.Event.ContentsScrollToGroup(keys.productId, group.id ?: "").send()
                    scrollTo(sectionView)
                }
            )
        }

        val scrollView: ScrollViewWithListeners = findViewById(R.id.scrollView)

        // Leave enough room so the lowest navigable section can be scrolled to the top
        val innerView = scrollView.getChildAt(0)
        // Makes the content tall enough that the lowest navigable section can be scrolled to the
        // top. A section at y 2400 in a 1200 px scroll view needs a minimum height of 3600.
        innerView.minimumHeight = (requiredScrollViewHeight + scrollView.height).toInt()
    }

    /**
     * Builds the pull-up menu. The shopping, sell and personal items exist only when a section
     * with that id was built, so addItem quietly skips them otherwise.
     */
    private fun refreshPullUpIcons(sectionViews: Map<String, View>) {
        val layout = findViewById<PullUpLinearLayout>(R.id.pullup_layout)
        layout.rootColor = resources.getColor(R.color.product_details_floating_action_button_root_color)
        val items: ArrayList<PullUpLinearLayout.PullUpItem> = ArrayList()

        val likeItem = PullUpLinearLayout.PullUpItem(
            R.drawable.wish_icon_white,
            resources.getColor(R.color.product_details_floating_action_button_color),
            getString(R.string.product_details_fab_like)) {
            like(layout, LikeContext.WISH_PRODUCT_MENU)
            closePullUpLayout(layout)
        }
        val buyItem = PullUpLinearLayout.PullUpItem(
            R.drawable.bought_icon_white,
            resources.getColor(R.color.product_details_floating_action_button_color),
            getString(R.string.product_details_fab_bought)) {
            buy(layout, BoughtContext.BOUGHT_PRODUCT_MENU)
            closePullUpLayout(layout)
        }

        val deleteItem = PullUpLinearLayout.PullUpItem(
            R.drawable.trash_icon_white,
            resources.getColor(R.color.product_details_floating_action_button_color),
            getString(R.string.product_details_fab_delete)) {
            confirmUnregister()
            closePullUpLayout(layout)
        }

        val shareItem = PullUpLinearLayout.PullUpItem(
            R.drawable.circle_share,
            resources.getColor(R.color.product_details_floating_action_button_color),
            getString(R.string.product_details_fab_share)) {
            onShareClicked(layout)
            closePullUpLayout(layout)
        }

        val shoppingItem = sectionViews["shopping"]?.let { view ->
            PullUpLinearLayout.PullUpItem(
                R.drawable.shopping_icon_white,
                resources.getColor(R.color.product_details_floating_action_button_color),
                getString(R.string.product_details_fab_shopping)) {
                scrollTo(view)
                closePullUpLayout(layout)
            }
        }

        val sellItem = sectionViews["purchase_assessment"]?.let { view ->
            PullUpLinearLayout.PullUpItem(
                R.drawable.sell_icon_white,
                resources.getColor(R.color.product_details_floating_action_button_color),
                getString(R.string.product_details_fab_sell)) {
                scrollTo(view)
                closePullUpLayout(layout)
            }
        }

        val personalItem = sectionViews["personal"]?.let { view ->
            PullUpLinearLayout.PullUpItem(
                R.drawable.input_icon_white,
                resources.getColor(R.color.product_details_floating_action_button_color),
                getString(R.string.product_details_fab_personal)) {
                scrollTo(view)
                closePullUpLayout(layout)
            }
        }

        // With no ownership the menu offers like and share. A wished item offers shopping, buy,
        // delete and share, and any other ownership offers sell, personal, delete and share. Share
        // appears only when the product has a non-empty share URL.
        when (mOwnership?.isInWishList()) {
            null -> {
                items.add(likeItem)
                items.addItem(shareItem, mProduct?.shareURL.isNullOrEmpty() == false)
            }
            true -> {
                items.addItem(shoppingItem)
                items.add(buyItem)
                items.add(deleteItem)
                items.addItem(shareItem, mProduct?.shareURL.isNullOrEmpty() == false)
            }
            else -> {
                items.addItem(sellItem)
                items.addItem(personalItem)
                items.add(deleteItem)
                items.addItem(shareItem, mProduct?.shareURL.isNullOrEmpty() == false)
            }
        }

        layout.items = items
        layout.reloadLayout()
    }

    private fun closePullUpLayout(layout: PullUpLinearLayout) {
        if (layout.expanded) {
            layout.setExpand(false)
        }
    }

    /**
     * Returns null for a null item, false when the flag is false, and otherwise the result of add.
     * The inner return exits addItem itself, not only the let block.
     */
    private fun ArrayList<PullUpLinearLayout.PullUpItem>.addItem(
        item: PullUpLinearLayout.PullUpItem?,
        shouldItemBeAdd: Boolean = true
    ): Boolean? {
        return item?.let {
            if (shouldItemBeAdd) {
                return this.add(it)
            }
            return false
        }
    }

    /**
     * Loads product and ownership, then redraws the share button, the sections, the navigation and
     * the pull-up menu in that order. The last two need the section map from the step before.
     */
    internal fun refresh() {
        var summary: Ownership? = null
        if (keys.ownershipId > 0) {
            OwnershipDataSet.dataSet().currentOwnershipWithProduct(keys.ownershipId)?.let {
                mOwnership = it.ownership
                mProduct = it.product
            }
        }
        // When cached contents exist they override the product and ownership found above. Their
        // ownership is passed through applyUpdates so local edits win, and contents without an
        // ownership leave mOwnership null.
        val contents = ContentsDataSet.dataSet().get(keys.productId, keys.articleId, keys.ownershipId)
        if (contents != null) {
            mProduct = contents.product
            summary = contents.ownership
            mOwnership = summary?.let {
                OwnershipDataSet.dataSet().applyUpdates(it)
            }
        }
        createShareButton()
        val createdSectionViews = refreshSectionViews(contents)
        refreshNavigationContentViews(contents, createdSectionViews)
        refreshPullUpIcons(createdSectionViews)
    }

    /**
     * Orders the sections as: a headline (only when the article has a link), the header, one
     * section per group holding its valid items, a rectangle ad and a footer. With null contents
     * that leaves just header, ad and footer.
     */
    private fun createContentSections(contents: Contents?): List<ProductDetailsSection> {
        val sections: MutableList<ProductDetailsSection> = mutableListOf()

        if (contents?.article != null) {
            val article = contents.article
            article.linkTo?.let {
                val headlineSection = ProductDetailsSection(null, null, ProductDetailsSection.STYLE_HEADLINE)
                headlineSection.addContent(ProductContent(article.caption, "web", it))
                sections.add(headlineSection)
            }
        }

        val headerSection = ProductDetailsSection(null, null, ProductDetailsSection.STYLE_HEADER)
        // Fixed sections carry an empty ProductContent as a placeholder.
        headerSection.addContent(ProductContent())
        sections.add(headerSection)

        contents?.groups?.forEach {
            val groupSection = ProductDetailsSection(it.title, it.id, it.style)
            it.validItems.forEach { content ->
                groupSection.addContent(content)
            }
            sections.add(groupSection)
        }

        val adSection = ProductDetailsSection(null, null, ProductDetailsSection.STYLE_RECTANGLE_ADS)
        adSection.addContent(ProductContent())
        sections.add(adSection)

        val footerSection = ProductDetailsSection(null, null, ProductDetailsSection.STYLE_FOOTER)
        footerSection.addContent(ProductContent())
        sections.add(footerSection)

        return sections
    }

    private fun createShareButton() {
        val shareButton = findViewById<View>(R.id.shareButton)
        // INVISIBLE keeps the button's space in the layout while hiding it.
        shareButton.visibility = if (mProduct?.shareURL.isNullOrBlank()) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Stores the result of a child editor on the ownership and logs an event. Cancelled results
     * and results without data are ignored, and the onResume that follows redraws the screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode != RESULT_OK || intent == null) return

        val dataSet = OwnershipDataSet.dataSet()
        when (requestCode) {
            REQCODE_OWNERSHIP_PHOTO_LIST_PHOTOS ->
                mOwnership = OwnershipPhotoListActivity.getResult(intent).ownership
            REQCODE_OWNERSHIP_BOOKMARK_LIST_BOOKMARKS ->
                mOwnership = OwnershipBookmarkListActivity.getResult(intent).ownership
            REQCODE_OWNERSHIP_NOTES_EDIT_NOTES ->
                mOwnership = OwnershipNotesEditActivity.getResult(intent).ownership
            REQCODE_DATE_SELECT_PURCHASED_ON -> {
                mOwnership?.let {
                    val value = DateSelectActivity.getResult(intent).date
                    mOwnership = dataSet.updateOwnershipWithDate(it, "purchased_on", value)
                    // A null date means the user cleared it, which sends the remove event instead
                    // of the set event.
                    if (value == null) {
                        EventTracker.Event.OwnershipsRemovePurchasedDate(keys.productId).send()
                    } else {
                        EventTracker.Event.OwnershipsSetPurchasedDate(keys.productId).send()
                    }
                }
            }
            REQCODE_DATE_SELECT_WARRANT_UNTIL -> {
                mOwnership?.let {
                    val value = DateSelectActivity.getResult(intent).date
                    mOwnership = dataSet.updateOwnershipWithDate(it, "warrant_until", value)
                    if (value == null) {
                        EventTracker.Event.OwnershipsRemoveWarrantyDate(keys.productId).send()
                    } else {
                        EventTracker.Event.OwnershipsSetWarrantyDate(keys.productId).send()
                    }
                }
            }
            REQCODE_DATE_SELECT_DISCARDED_ON -> {
                mOwnership?.let {
                    val value = DateSelectActivity.getResult(intent).date
                    mOwnership = dataSet.updateOwnershipWithDate(it, "discarded_on", value)

                    if (value == null) {
                        EventTracker.Event.OwnershipsRemoveDiscardedDate(keys.productId).send()
                    } else {
                        EventTracker.Event.OwnershipsSetDiscardedDate(keys.productId).send()
                    }
                }
            }
            REQCODE_VALUE_SELECT_STATUS -> {
                mOwnership?.let {
                    val value = ValueSelectActivity.getResult(intent).value
                    // The selected string is turned into a status; a null value is passed on as an
                    // empty string.
                    mOwnership = dataSet.updateOwnershipWithStatus(it, "status", Ownership.Status.from(value ?: ""))

                    EventTracker.Event.OwnershipsChangeStatus(keys.productId).send()
                }
            }
            REQCODE_VALUE_SELECT_VARIATIONS -> {
                val value = ValueSelectActivity.getResult(intent).value
                val ownership = mOwnership

                // With an ownership the variation is saved on it. Otherwise it is kept only in
                // mHotItemVariation for this screen, with 0 when nothing was chosen.
                if (ownership != null) {
                    mOwnership = dataSet.updateOwnershipWithLong(ownership, "variation_id", value?.toLong())
                } else {
                    mHotItemVariation = value?.toLong() ?: 0L
                }
                EventTracker.Event.OwnershipsChangeVariation(keys.productId).send()
            }
            REQCODE_PRICE_EDIT_PURCHASED_PRICE -> {
                mOwnership?.let {
                    val result = PriceEditActivity.getResult(intent)

                    mOwnership = dataSet.updateOwnershipWithLong(it, "purchased_price", result.price)

                    // The second update builds on the ownership returned by the first, so both the
                    // price and the tax flag are stored.
                    mOwnership = dataSet.updateOwnershipWithBoolean(mOwnership!!, "tax_included", result.inTax)
                    if (result.price == null) {
                        EventTracker.Event.OwnershipsRemovePurchasedPrice(keys.productId).send()
                    } else {
                        EventTracker.Event.OwnershipsSetPurchasedPrice(keys.productId).send()
                    }
                }
            }
            REQCODE_VALUE_INPUT_LINE -> {
                mOwnership?.let {
                    val line = ValueInputActivity.getResult(intent).value
                    // Line and smkl are only stored when a value came back; a null result leaves
                    // the field unchanged.
                    if (line != null) {
                        mOwnership = dataSet.updateOwnershipWithString(it, "line", line)
                    }
                }
            }
            REQCODE_VALUE_SELECT_SMKL -> {
                mOwnership?.let {
                    val value = ValueSelectActivity.getResult(intent).value
                    if (value != null) {
                        mOwnership = dataSet.updateOwnershipWithString(it, "smkl", value)
                    }
                }
            }
        }
    }

    /**
     * Opens a picker offering the ownership's status choices, with the current status selected;
     * nothing happens without an ownership.
     */
    private fun editOwnershipStatus() {
        mOwnership?.let {
            val title = applicationContext.resources.getString(R.string.product_details_intent_option_status)
            startActivityForResult(
                ValueSelectActivity.newIntent(
                    this, title, R.drawable.ownershipdetailsview_status_icon, it.statusSelectionItems(applicationContext), it.status.value
                ),
                REQCODE_VALUE_SELECT_STATUS
            )
        }
    }

    private fun editPurchasedDate() {
        mOwnership?.let {
            val title = applicationContext.resources.getString(R.string.product_details_intent_option_purchased_date)
            startActivityForResult(
                DateSelectActivity.newIntent(
                    this, title, R.drawable.ownershipdetailsview_purchase_icon, null, it.purchasedOn
                ),
                REQCODE_DATE_SELECT_PURCHASED_ON
            )
        }
    }

    private fun editPurchasedPrice() {
        mOwnership?.let {
            val title = applicationContext.resources.getString(R.string.product_details_intent_option_purchased_price)
            startActivityForResult(
                PriceEditActivity.newIntent(
                    this, title, R.drawable.ownershipdetailsview_price_icon, it.purchasedPrice, it.taxIncluded, it.purchasedCurrency
                ),
                REQCODE_PRICE_EDIT_PURCHASED_PRICE
            )
        }
    }

    /**
     * The only date picker that also shows an explanation message.
     */
    private fun editWarrantyDate() {
        mOwnership?.let {
            val title = applicationContext.resources.getString(R.string.product_details_intent_option_warranty_date)
            val message = applicationContext.resources.getString(R.string.product_details_intent_option_warranty_explanation)
            startActivityForResult(
                DateSelectActivity.newIntent(
                    this, title, R.drawable.ownershipdetailsview_warranty_icon, message, it.warrantUntil
                ),
                REQCODE_DATE_SELECT_WARRANT_UNTIL
            )
        }
    }

    private fun editDiscardedDate() {
        mOwnership?.let {
            val title = applicationContext.resources.getString(R.string.product_details_intent_option_discarded_date)
            startActivityForResult(
                DateSelectActivity.newIntent(
                    this, title, R.drawable.ownershipdetailsview_disposal_icon, null, it.discardedOn
                ),
                REQCODE_DATE_SELECT_DISCARDED_ON
            )
        }
    }

    /**
     * Works with or without an ownership; it returns when there is no product or no variations.
     * Each item's value is the variation id written as a decimal string, and the current selection
     * is the ownership's variation, or 0 when there is none.
     */
    private fun selectProductVariation() {
        val product = mProduct ?: return
        val variations = product.variations
        if (variations.isEmpty()) {
            return
        }
        val title = applicationContext.resources.getString(R.string.product_details_intent_option_color)
        val items = ArrayList<ValueSelectActivity.Item>(variations.size)
        for (variation in variations) {
            items.add(ValueSelectActivity.Item(String.format("%d", variation.variationID), variation.name, 0))
        }

        val ownership = mOwnership
        val value = ownership?.variationID ?: 0

        startActivityForResult(
            ValueSelectActivity.newIntent(
                this, title, R.drawable.ownershipdetailsview_color_icon, items, String.format("%d", value)
            ),
            REQCODE_VALUE_SELECT_VARIATIONS
        )
    }

    private fun openOwnerPhotosView() {
        mOwnership?.let {
            startActivityForResult(OwnershipPhotoListActivity.newIntent(this, it), REQCODE_OWNERSHIP_PHOTO_LIST_PHOTOS)
        }
    }

    /**
     * Same photo list as openOwnerPhotosView, opened with the extra true flag, and its result goes
     * back through the same request code.
     */
    private fun openPrimaryPhotosView() {
        mOwnership?.let {
            startActivityForResult(OwnershipPhotoListActivity.newIntent(this, it, true), REQCODE_OWNERSHIP_PHOTO_LIST_PHOTOS)
        }
    }

    private fun openOwnerBookmarksView() {
        mOwnership?.let {
            startActivityForResult(OwnershipBookmarkListActivity.newIntent(this, it), REQCODE_OWNERSHIP_BOOKMARK_LIST_BOOKMARKS)
        }
    }

    private fun editOwnerNotes() {
        mOwnership?.let {
            startActivityForResult(OwnershipNotesEditActivity.newIntent(this, it), REQCODE_OWNERSHIP_NOTES_EDIT_NOTES)
        }
    }

    /**
     * Opens a free-text input with the current line (empty when unset) and the lines from the data
     * set as suggestions.
     */
    private fun selectLines() {
        mOwnership?.let {
            val title = resources.getString(R.string.line_select_title)
            val hint = resources.getString(R.string.line_select_hint)
            val currentLine = it.line ?: ""

            val lines = OwnershipDataSet.dataSet().currentLines() as ArrayList<String>
            startActivityForResult(
                ValueInputActivity.newIntent(
                    this, title, items = lines, value = currentLine, hint = hint
                ),
                REQCODE_VALUE_INPUT_LINE
            )
        }
    }

    /**
     * Each item uses the same string as both its value and its label, and the ownership's current
     * value is preselected.
     */
    private fun selectSmkls() {
        mOwnership?.let {
            val title = resources.getString(R.string.smkl_select_title)
            val items = arrayListOf<ValueSelectActivity.Item>()
            OwnershipDataSet.dataSet().currentSmkls().forEach {smkl ->
                items.add(ValueSelectActivity.Item(smkl, smkl, 0))
            }
            startActivityForResult(
                ValueSelectActivity.newIntent(
                    this, title, R.drawable.fa_factory, items, it.smkl
                ),
                REQCODE_VALUE_SELECT_SMKL
            )
        }
    }

    /**
     * The extra keys are shared by newIntent, onSaveInstanceState and onCreate. The request codes
     * must stay distinct because onActivityResult tells results apart only by them.
     */
    companion object {
        private const val TAG = "ProductDetailsViewAct"

        private const val EXTRA_PRODUCT_ID = "productID"
        private const val EXTRA_OWNERSHIP_ID = "ownershipID"
        private const val EXTRA_ARTICLE_ID = "articleID"
        private const val EXTRA_CONTEXT_NAME = "contextName"

        private const val REQCODE_DATE_SELECT_PURCHASED_ON = 1

        private const val REQCODE_DATE_SELECT_WARRANT_UNTIL = 2

        private const val REQCODE_DATE_SELECT_DISCARDED_ON = 3

        private const val REQCODE_VALUE_SELECT_STATUS = 4

        private const val REQCODE_VALUE_SELECT_VARIATIONS = 5

        private const val REQCODE_PRICE_EDIT_PURCHASED_PRICE = 6

        private const val REQCODE_OWNERSHIP_PHOTO_LIST_PHOTOS = 7

        private const val REQCODE_OWNERSHIP_BOOKMARK_LIST_BOOKMARKS = 8

        private const val REQCODE_OWNERSHIP_NOTES_EDIT_NOTES = 9

        private const val REQCODE_VALUE_INPUT_LINE = 10

        private const val REQCODE_VALUE_SELECT_SMKL = 11

        /**
         * Builds the launch intent from the four keys, storing the context by name.
         * FLAG_ACTIVITY_SINGLE_TOP makes Android reuse an instance already at the top of the task
         * instead of creating a new one.
         */
        fun newIntent(context: Context, productId: Long, articleId: Long, ownershipId: Long, productDetailsContext: ProductDetailsContext): Intent {
            val intent = Intent(context, ProductDetailsActivity::class.java)
            intent.putExtra(EXTRA_PRODUCT_ID, productId)
            intent.putExtra(EXTRA_ARTICLE_ID, articleId)
            intent.putExtra(EXTRA_OWNERSHIP_ID, ownershipId)
            intent.putExtra(EXTRA_CONTEXT_NAME, productDetailsContext.name)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }
    }
}
