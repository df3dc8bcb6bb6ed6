/*
 * Shows a scrolling list of curation articles for one tab. The articles come from the cached
 * article groups in CurationDataSet, keyed by the tab's query parameters and the current category
 * filter. refresh() copies the cached group into the private ListAdapter. fetchCuration() requests
 * more or newer articles from the API, stores them in the data set and then calls refresh() again.
 * Paging is driven by the adapter's trailing loading row, pull-to-refresh forces a reload, and the
 * filter bar reselects a category. Likes and unlikes go through setArticleLike and changeArticle,
 * which mark the cached data sets for refetch and redraw the list.
 */
package com.evvaren.instructionmanualapp.articles

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.AdManager
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.common.PageLoadingView
import com.evvaren.instructionmanualapp.dataset.AlertDataSet
import com.evvaren.instructionmanualapp.dataset.CurationDataSet
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.model.ArticleGroupKey
import com.evvaren.instructionmanualapp.model.CurationArticle
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.ReactionAndReferrer
import com.evvaren.instructionmanualapp.top.TopFilterBarView
import com.evvaren.instructionmanualapp.top.TopFilterMenuFragment
import com.evvaren.instructionmanualapp.util.EventTracker

class HotItemListFragment : Fragment(R.layout.fragment_hotitemlist) {
    companion object {
        private const val TAG = "HotItemListFragment"

        private const val BUNDLE_TAB_NAME = "tab_name"
        private const val BUNDLE_QUERY_PARAMS = "query_params"

        /**
         * Both arguments are stored in the Bundle as strings. The query parameters are serialized
         * through SafeJSONObject.Builder so that a null argument still yields a string, and
         * queryParams parses that string back lazily.
         */
        fun newInstance(tabName: String, queryParams: SafeJSONObject?): HotItemListFragment {
            val result = HotItemListFragment()
            val args = Bundle()
            args.putString(BUNDLE_TAB_NAME, tabName)
            args.putString(BUNDLE_QUERY_PARAMS, SafeJSONObject.Builder(queryParams).toString())
            result.arguments = args
            return result
        }
    }

    /**
     * Hooks set by the host. The first receives the tapped article, and the second runs after each
     * fetch or like change once the list has been redrawn.
     */
    var onOpenCurationArticle: ((CurationArticle) -> Unit)? = null
    var onUpdateHotItemList: (() -> Unit)? = null

    /**
     * Read lazily from the arguments, so it needs the Bundle built by newInstance. It is only used
     * for the ad and event calls.
     */
    private val tabName by lazy { requireArguments().getString(BUNDLE_TAB_NAME) }
    /**
     * Falls back to an empty object when the argument is missing. The parsed object is both the
     * cache key for CurationDataSet and the source of extra request parameters.
     */
    internal val queryParams by lazy {
        requireArguments().getString(BUNDLE_QUERY_PARAMS)
            ?.let { SafeJSONObject(it) }
            ?: SafeJSONObject.Builder().build()
    }

    /**
     * Assigned in onViewCreated, so refresh, fetchCuration and changeArticle must not run before
     * the view exists.
     */
    private lateinit var listAdapter: ListAdapter
    private var adManager: AdManager? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The four callbacks are, in order: open an article, toggle a like, load the next page
        // with append, and scroll to the top, which setArticles calls when the list shrinks.
        listAdapter = ListAdapter({ ca ->
            onOpenCurationArticle?.invoke(ca)
        }, { a, f ->
            setArticleLike(a, f)
        }, {
            fetchCuration(append = true)
        }, {
            view.findViewById<RecyclerView?>(R.id.listView)?.scrollToPosition(0)
        })
        // Stable ids come from getItemId, so article ids must not repeat within one list.
        listAdapter.setHasStableIds(true)

        view.findViewById<RecyclerView?>(R.id.listView)?.let {
            it.adapter = listAdapter
            it.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            it.itemAnimator = DefaultItemAnimator()
            it.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        }

        view.findViewById<SwipeRefreshLayout?>(R.id.swipe_refresh_layout)
            ?.setOnRefreshListener {
                // A forced fetch sends neither from nor last_published, and it shows the refresh
                // spinner.
                fetchCuration(true, false)
                EventTracker.Event.CurationsReloadList().send()
            }

        view.findViewById<TopFilterBarView?>(R.id.topFilterBar)?.let {
            it.title = getString(R.string.top_filter_bar_title_filter)
            it.setOnClickListener { showMenu() }
        }

        // Set up once per view. onDestroyView clears the manager so a new view gets its own.
        if (adManager == null) {
            val manager = AdManager(requireActivity(), AdManager.ADS_API_PARAMS_SCREEN_ARTICLES_TAB)
            manager.initAds(
                view.findViewById(R.id.adView),
                view.findViewById(R.id.nativeView),
                view.findViewById(R.id.adFrame)
            )
            adManager = manager
        }

        // initialize
        refresh()
    }

    /**
     * Redraws from the cache on every start, so articles stored while the fragment was stopped
     * appear without a new request.
     */
    override fun onStart() {
        super.onStart()
        refresh()
    }

    override fun onResume() {
        super.onResume()

        adManager?.onResume(tabName = tabName, queryParams = queryParams)

        // Fetch CurationArticle if necessary.
        val categoryFilter = CurationDataSet.curationDataSet().categoryFilter
        val articleGroupKey = ArticleGroupKey(queryParams, categoryFilter)
        // setFetched is called before fetchCuration, so a quick pause and resume does not start a
        // second request for the same group key. Whether a fetch is due is decided by
        // CurationDataSet.
        if (CurationDataSet.curationDataSet().fetchNeeded(articleGroupKey)) {
            CurationDataSet.curationDataSet().setFetched(articleGroupKey)
            fetchCuration()
        }

        EventTracker.Event.CurationsShowList(tabName).send()
    }

    override fun onPause() {
        super.onPause()

        adManager?.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        adManager = null
    }

    // ------------------------------------------------------------
    data class CurationArticleItem(val curationArticle: CurationArticle)
    /**
     * A snapshot of the adapter's two flags, taken when getItem builds the footer row.
     */
    data class LoadingItem(val touchReloadMode: Boolean, val loading: Boolean)

    // ------------------------------------------------------------
    private class ListAdapter(
        val onOpenArticle: (CurationArticle) -> Unit,
        val onLike: (CurationArticle, Boolean) -> Unit,
        val onFetchMore: () -> Unit,
        val onRefresh: () -> Unit
    ) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {
        /**
         * View types are passed to RecyclerView as ordinals and turned back with values(), so the
         * two mappings agree for any order of these constants.
         */
        enum class ViewType { LOADING, HEADER, NORMAL }

        /**
         * Set by fetchCuration. loading is true while a request is in flight, and touchReloadMode
         * is true after a failed one, which turns the footer into a tap-to-retry row.
         */
        var touchReloadMode: Boolean = false
        var loading: Boolean = false

        // ------------------------------------------------------------
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        // ------------------------------------------------------------
        private var currentArticles: List<CurationArticle> = emptyList()
        private var canFetchArticles: Boolean = false
        /**
         * One footer row is added only when the group has a next page. For example, 20 articles
         * with a next cursor give 21 rows, and row 20 is the footer.
         */
        override fun getItemCount(): Int {
            return currentArticles.count() + if (canFetchArticles) 1 else 0
        }

        /**
         * The position just past the last article is the footer, and every lower position maps to
         * an article.
         */
        private fun getItem(position: Int): Any {
            if (position == currentArticles.count()) {
                return LoadingItem(touchReloadMode, loading)
            } else {
                return CurationArticleItem(currentArticles[position])
            }
        }

        override fun getItemId(position: Int): Long {
            val obj = getItem(position)
            if (obj is LoadingItem) {
                // The single footer row always uses this one fixed id.
                return 1L shl 32
            } else if (obj is CurationArticleItem) {
                return obj.curationArticle.articleID
            } else {
                throw NotImplementedError()
            }
        }

        override fun getItemViewType(position: Int): Int {
            val obj = getItem(position)
            val viewType: ViewType
            if (obj is LoadingItem) {
                viewType = ViewType.LOADING
            } else if (obj is CurationArticleItem) {
                viewType = when(obj.curationArticle.style) {
                    CurationArticle.HeadlineStyle.HEADLINE -> ViewType.HEADER
                    CurationArticle.HeadlineStyle.HEADLINE_WITH_SHADOW -> ViewType.HEADER
                    CurationArticle.HeadlineStyle.NORMAL -> ViewType.NORMAL
                    CurationArticle.HeadlineStyle.NORMAL_WITH_MARGIN -> ViewType.NORMAL
                }
            } else {
                throw IllegalStateException()
            }

            return viewType.ordinal
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Reverses the ordinal returned by getItemViewType.
            val vt = ViewType.values()[viewType]
            val view = when(vt) {
                ViewType.LOADING -> PageLoadingView(parent.context)
                ViewType.HEADER -> HotItemListHeadlineView(parent.context)
                ViewType.NORMAL -> HotItemListItemView(parent.context)
            }
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val view = holder.itemView
            // Dispatches on the view class rather than on getItem. The two match because
            // onCreateViewHolder picks the class from the same view type.
            if (view is PageLoadingView) {
                val obj = getItem(position) as LoadingItem
                view.setTouchMode(obj.touchReloadMode)
                // The listener captures the flags from bind time, so a tap retries only if the
                // footer was bound in touch mode.
                view.setOnClickListener {
                    if (obj.touchReloadMode) {
                        onFetchMore()
                    }
                }
                // Auto-paging: binding the footer while no request runs asks for the next page.
                // The call is posted because fetchCuration calls notifyDataSetChanged, which
                // RecyclerView rejects while it is computing a layout. In touch mode the footer
                // waits for a tap instead.
                if (!obj.touchReloadMode && !loading) {
                    view.post {
                        onFetchMore()
                    }
                }
            } else if (view is HotItemListHeadlineView) {
                val obj = getItem(position) as CurationArticleItem
                view.setCurationArticle(obj.curationArticle)
                // The view's Boolean is passed on as fav to setArticleLike, where true opens the
                // removal dialog.
                view.setOnLikeButtonPressed { isTouch ->
                    onLike(obj.curationArticle, isTouch)
                }
                view.setOnClickListener {
                    onOpenArticle(obj.curationArticle)
                }
            } else if (view is HotItemListItemView) {
                val obj = getItem(position) as CurationArticleItem
                view.setCurationArticle(obj.curationArticle)
                view.setOnLikeButtonPressed { isTouch ->
                    onLike(obj.curationArticle, isTouch)
                }
                view.setOnClickListener {
                    onOpenArticle(obj.curationArticle)
                }
            } else {
                throw NotImplementedError()
            }
        }

        /**
         * A shorter list than before means the cached group was replaced, so the list scrolls to
         * the top first. For example, going from 40 articles to 20 after a pull-to-refresh
         * triggers the scroll. The whole list is then redrawn.
         */
        fun setArticles(articles: List<CurationArticle>, canFetch: Boolean) {
            if (articles.count() < currentArticles.count()) {
                onRefresh()
            }

            currentArticles = articles
            canFetchArticles = canFetch
            notifyDataSetChanged()
        }
    }

    // ------------------------------------------------------------
    internal fun refresh() {
        // With no cached group the list is empty and has no footer. A group without next also
        // hides the footer.
        val categoryFilter = CurationDataSet.curationDataSet().categoryFilter
        val articleGroup = CurationDataSet.curationDataSet().getArticleGroup(queryParams, categoryFilter)

        listAdapter.setArticles(
            articles = articleGroup?.articles ?: emptyList(),
            canFetch = articleGroup?.next != null
        )
    }

    // ------------------------------------------------------------
    private fun setArticleLike(article: CurationArticle, fav: Boolean) {
        // true means the article is already liked. A confirmation dialog is shown, and only the
        // Delete button removes the product's liked ownerships. The unlike event is sent when the
        // dialog opens, before the user chooses.
        if (fav) {
            val dialog = AlertDialogFragment()
            dialog.setClickListener { _, buttonId ->
                if (buttonId == AlertDialogFragment.BUTTON_ID_DELETE) {
                    OwnershipDataSet.dataSet().deleteOwnerships(OwnershipDataSet.dataSet().likedOwnershipIds(article.productID))
                    changeArticle(article, false)
                }
                dialog.dismiss()
            }
            fragmentManager?.let {
                dialog.show(
                    it,
                    context?.resources?.getString(R.string.product_details_unregist) ?: "",
                    context?.resources?.getString(R.string.hot_item_list_delete_product_message),
                    AlertDialogFragment.BUTTON_ID_CANCEL or AlertDialogFragment.BUTTON_ID_DELETE
                )
            }
            EventTracker.Event.CurationsConfirmUnlikeArticle(article.articleID, article.productID).send()
        } else {
            EventTracker.Event.CurationsLikeArticle(article.articleID, article.productID).send()
            // The like is sent as a not-owned ownership for the product. A failure only shows the
            // error message.
            APICommunicator.createOwnership(
                article.productID, Ownership.OWNERSHIP_STATUS_NOT_OWNED, null, null,
                ReactionAndReferrer.LikeCuration(article)
            ) { e, _ ->
                if (e != null) {
                    val dialogFragment = AlertDialogFragment()
                    activity?.let { dialogFragment.showMessageWithCloseButton(it, e.message) }
                }
            }

            // Called right away rather than in the createOwnership callback, so the list updates
            // without waiting for that request.
            changeArticle(article, true)
        }
    }

    internal fun changeArticle(article: CurationArticle, fav: Boolean) {
        // All the work runs in invokeHomeApi's first block. The second block is empty, so nothing
        // is redrawn if that call fails.
        APICommunicator.invokeHomeApi({
            // お気に入り状態が変わったら OwnershipDataSet と CurationArticle をいったん再取得対象にする
            OwnershipDataSet.setAllFetchNeeded()
            // Both data sets are marked as needing a refetch, so the fetchNeeded check in onResume
            // can request them again.
            CurationDataSet.setAllFetchNeeded()

            refresh()
            onUpdateHotItemList?.invoke()

            // お気に入り化した場合はトースト表示
            if (fav
                && context != null
                && AlertDataSet.dataSet().getAlertMessageWithType("reactions") == null) {
                // Shown only while the fragment has a context and AlertDataSet has no "reactions"
                // alert message.
                Toast.makeText(
                    activity,
                    context?.resources?.getString(R.string.product_details_like_message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }, { })
    }

    // ------------------------------------------------------------
    private fun fetchCuration(forceFetch: Boolean = false, append: Boolean = false) {
        // Reads the same cache entry as refresh. Its next and publishedAt values decide the paging
        // parameters below.
        val categoryFilter = CurationDataSet.curationDataSet().categoryFilter
        val articleGroup = CurationDataSet.curationDataSet().getArticleGroup(queryParams, categoryFilter)

        // 初回起動で存在しない場合
        var alertDialog: AlertDialogFragment? = null
        // With nothing cached, a dialog without buttons stays up until doneRunnable dismisses it.
        if (articleGroup == null) {
            alertDialog = AlertDialogFragment()
            fragmentManager?.let {
                alertDialog?.show(it, context?.resources?.getString(R.string.message_dialog_title) ?: "",
                    context?.resources?.getString(R.string.hot_item_list_first_fetch_dialog_message),
                    AlertDialogFragment.BUTTON_ID_NONE)
            }
        }

        // swipe refresh
        if (forceFetch || articleGroup == null) {
            // The spinner is shown only for a forced reload or a first fetch. Page loads rely on
            // the footer row instead.
            view?.findViewById<SwipeRefreshLayout?>(R.id.swipe_refresh_layout)?.let {
                it.isRefreshing = true
            }
        }

        // touch reload
        listAdapter.loading = true
        // Setting loading and clearing touch mode makes the footer show progress, and it keeps the
        // footer's bind from starting a second page request.
        listAdapter.touchReloadMode = false
        listAdapter.notifyDataSetChanged()

        // Build parameter instance
        val params = NetworkManager.Payload()
        // In debug mode, a configured list date is sent as current_date.
        if (SettingData.sharedInstance().debugMode) {
            SettingData.sharedInstance().curationListDate?.let {
                it.toDateString()?.let { v ->
                    params.put("current_date", v)
                }
            }
        }
        categoryFilter?.let {
            params.put("category_group", it.getName())
        }
        // Parameter choice works like this: a forced fetch sends no cursor; append sends from set
        // to the group's next; otherwise last_published carries the cached group's publishedAt.
        if (!forceFetch) {
            // Add parameter 'from' or 'last_published'
            if (append) {
                articleGroup?.next?.let {
                    params.put("from", it.toLong())
                }
            } else {
                articleGroup?.publishedAt?.let {
                    params.put("last_published", it)
                }
            }
        }

        // Add extra query parameter from queryParams.
        queryParams.forEachString { k, v ->
            params.put(k, v)
        }

        // ------------------------------------------------------------
        val doneRunnable = { succeeded: Boolean ->
            listAdapter.loading = false
            listAdapter.touchReloadMode = !succeeded

            view?.findViewById<SwipeRefreshLayout?>(R.id.swipe_refresh_layout)?.let {
                it.isRefreshing = false
            }
            alertDialog?.dismiss()

            // update
            refresh()
            onUpdateHotItemList?.invoke()
        }

        // ------------------------------------------------------------
        // Home API 取得
        APICommunicator.invokeHomeApi({
            // Curations are requested only after invokeHomeApi succeeds. Its failure path and any
            // curation error both end in doneRunnable(false), which leaves the cache as it was and
            // turns the footer into a tap-to-retry row.
            APICommunicator.getCurations(params) { error, result ->
                if (error == null && result != null) {
                    // The result is stored under the query params and the filter read at the start
                    // of this call, so it lands under the key it was requested for even if the
                    // filter has changed since. append is passed through unchanged.
                    CurationDataSet.curationDataSet().updateDataSet(queryParams, categoryFilter, result, append)
                    // doneRunnable clears loading, hides the spinner and the first-fetch dialog,
                    // then redraws from the updated cache and notifies the host.
                    doneRunnable(true)
                } else {
                    doneRunnable(false)
                }
            }
        }, {
            doneRunnable(false)
        })
    }

    /**
     * Opens the filter menu with the current group's category list. Picking a name not found in
     * that list sets the filter to null.
     */
    private fun showMenu() {
        val categoryFilter = CurationDataSet.curationDataSet().categoryFilter
        val articleGroup = CurationDataSet.curationDataSet().getArticleGroup(queryParams, categoryFilter)

        TopFilterMenuFragment(
            null, null, null,
            categoryFilter?.getName(),
            articleGroup?.categoryGroups
        ) { selectedName ->
            // 選択されたカテゴリで絞り込み直す
            CurationDataSet.curationDataSet().categoryFilter =
                articleGroup?.categoryGroups?.firstOrNull { it.getName() == selectedName }
            refresh()
            // refresh first shows whatever is cached under the new filter, or an empty list. Then
            // a non-forced fetch for that filter starts, which shows the first-fetch dialog if
            // nothing is cached.
            fetchCuration()
        }.show(requireFragmentManager(), null)
    }
}
