/*
 * Shows one tab of notifications from NotificationDataSet, selected by the query params passed as
 * fragment arguments, and refreshes that tab from the server. The params travel as a JSON string
 * in the arguments bundle, so a recreated fragment rebuilds the same key. refresh only redraws
 * from the cached group. fetch posts the params to the notifications URL through the home API
 * wrapper, stores the response, marks the shown notifications and redraws, then calls
 * onUpdateNotificationList so the host can react.
 */
package com.evvaren.instructionmanualapp.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.dataset.NotificationDataSet
import com.evvaren.instructionmanualapp.model.NotificationGroupKey
import com.evvaren.instructionmanualapp.model.NotificationReader
import com.evvaren.instructionmanualapp.util.EventTracker

/**
 * A notifications tab: the group of NotificationDataSet chosen by the tab's query params, one
 * NotificationListItemView a row, or one EmptyListItemView when the group is empty.
 */
class NotificationListFragment : Fragment() {
    companion object {
        private const val BUNDLE_TAB_NAME = "tab_name"
        private const val BUNDLE_QUERY_PARAMS = "query_params"

        fun newInstance(tabName: String, queryParams: SafeJSONObject?): NotificationListFragment {
            val fragment = NotificationListFragment()
            fragment.arguments = Bundle().apply {
                putString(BUNDLE_TAB_NAME, tabName)
                // Kept as a string because a Bundle has no JSON type; queryParams parses it back
                // on first use.
                putString(BUNDLE_QUERY_PARAMS, SafeJSONObject.Builder(queryParams).toString())
            }
            return fragment
        }
    }

    /**
     * Both callbacks are set by the host and null-checked, so rows and fetches work before they
     * are assigned.
     */
    var onOpenNotification: ((NotificationReader) -> Unit)? = null
    var onUpdateNotificationList: (() -> Unit)? = null

    /**
     * Lazy because the arguments exist only after newInstance has set them, not during
     * construction.
     */
    private val tabName by lazy { requireArguments().getString(BUNDLE_TAB_NAME) }
    private val queryParams by lazy { SafeJSONObject(requireArguments().getString(BUNDLE_QUERY_PARAMS)!!) }
    private val adapter = Adapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_notification_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.recyclerView).also {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener { fetch() }
        // Draws the cached group at once; a network fetch, if one is due, starts in onResume.
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Fetched once until TopActivity marks every group stale again.
        if (NotificationDataSet.dataSet().setFetched(NotificationGroupKey(queryParams))) {
            fetch()
        }
        // Sent on every resume, including a return from an opened notification.
        EventTracker.Event.NotificationsShowList(tabName).send()
    }

    fun refresh() {
        // A group missing from the data set shows as the single empty row.
        adapter.items = NotificationDataSet.dataSet().getNotificationGroup(queryParams)?.notifications ?: emptyList()
        adapter.notifyDataSetChanged()
    }

    /**
     * Sends the pending status changes with the home API, then reads the group again. Shown
     * notifications stop being new.
     */
    private fun fetch() {
        // The success, failure and home-API error paths all call this, so on each of them the
        // spinner stops and the list redraws.
        val done = {
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
            NotificationDataSet.dataSet().markShownNotifications(queryParams)
            refresh()
            onUpdateNotificationList?.invoke()
        }
        val params = NetworkManager.Payload()
        // Each string entry of the query params becomes a field of the POST payload.
        queryParams.forEachString { k, v -> params.put(k, v) }
        APICommunicator.invokeHomeApi({
            NetworkManager.postRequestWithURL(ApplicationData.sharedInstance().apiNotificationsURL(), params) { result ->
                result.resultAsJson?.takeIf { result.ok() }?.let {
                    NotificationDataSet.dataSet().updateBaseData(queryParams, it, false)
                }
                done()
            }
        }, { done() })
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<NotificationReader> = emptyList()

        /**
         * There is always at least one row; for example 0 items gives a count of 1 and view type
         * 1, the empty view.
         */
        override fun getItemCount() = maxOf(items.size, 1)

        override fun getItemViewType(position: Int) = if (items.isEmpty()) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = if (viewType == 1) EmptyListItemView(parent.context) else NotificationListItemView(parent.context)
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The empty row has nothing to bind.
            val view = holder.itemView as? NotificationListItemView ?: return
            val notification = items[position]
            view.setNotification(notification)
            // The listener captures this row's notification, so a recycled view opens the
            // notification it was last bound to.
            view.setOnClickListener { onOpenNotification?.invoke(notification) }
        }
    }
}
