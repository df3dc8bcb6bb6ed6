/*
 * Lets the user reorder and delete the tabs of one top-screen tab group, then saves the new order
 * on leaving. The activity reads the group's location from its launching intent, loads that
 * group's tabs from TopTabDataSet and gives them to Adapter, which shows one title header row
 * followed by one draggable row per tab. Dragging reorders the adapter's own list. A delete goes
 * back to the activity, which for channel tabs asks for confirmation and posts an unsubscribe
 * request before the row is removed. Pressing back writes the adapter's list to TopTabDataSet and
 * returns RESULT_OK.
 */
package com.evvaren.instructionmanualapp.top

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.channels.SubscribableChannelSelectActivity
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.TopTabDataSet
import com.evvaren.instructionmanualapp.dataset.TopTabDataSet.TabLocation
import com.evvaren.instructionmanualapp.model.TopTab
import com.evvaren.instructionmanualapp.model.TopTab.DeleteAction
import com.evvaren.instructionmanualapp.util.EventTracker

class TopTabEditActivity : EventTracker.GATrackingAppCompatActivity(R.layout.activity_top_tab_edit) {

    /**
     * Adapter position 0 is always the header and position p >= 1 shows items[p - 1].
     * onConfirmDelete receives the tab and a callback, and the row is removed only if that
     * callback is run.
     */
    class Adapter(val location: TabLocation, initialItems: List<TopTab>, onConfirmDelete: (TopTab, onOk: () -> Unit) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        companion object {
            /**
             * Gives the header text for the group; any location not listed here gets an empty
             * title.
             */
            private fun getTitle(context: Context, location: TabLocation) : String {
                return when(location) {
                    TabLocation.OWNERSHIPS -> context.getString(R.string.navigation_title_ownerships)
                    TabLocation.CHANNELS -> context.getString(R.string.navigation_title_channels)
                    TabLocation.NOTIFICATIONS -> context.getString(R.string.navigation_title_notifications)
                    else -> ""
                }
            }
        }

        /**
         * The ordinals serve as RecyclerView view type ints (GROUP is 0, ITEM is 1), and
         * onCreateViewHolder maps them back with values().
         */
        enum class ViewType {
            GROUP, ITEM
        }

        /**
         * Row for one tab, holding a drag handle and a remove button that both report back into
         * the owning adapter.
         */
        class ItemViewHolder(view: View, itemTouchHelper: ItemTouchHelper, onDelete: (Int) -> Unit) : RecyclerView.ViewHolder(view) {
            private val label: TextView = itemView.findViewById(R.id.label)
            private val removeButton: ImageView = itemView.findViewById(R.id.removeButton)

            init {
                itemView.findViewById<ImageView>(R.id.handleBar).apply {
                    // A drag starts as soon as the handle is pressed, with no long press, and
                    // returning true consumes every touch on the handle.
                    setOnTouchListener { _, motionEvent ->
                        when (motionEvent.actionMasked) {
                            MotionEvent.ACTION_DOWN -> itemTouchHelper.startDrag(this@ItemViewHolder)
                        }
                        true
                    }
                }
                removeButton.apply {
                    // adapterPosition is read at click time, so the position matches the row's
                    // current place after earlier moves or removals.
                    setOnClickListener { onDelete(adapterPosition) }
                }
            }

            fun bindTo(item: TopTab) {
                label.text = item.label

                // The remove button is made visible only for a non-null delete action that is not
                // Unknown; otherwise visibility is left as the layout or an earlier bind set it.
                item.deleteAction?.let {
                    if(it !is DeleteAction.Unknown) {
                        removeButton.visibility = View.VISIBLE
                    }
                }
            }
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val label: TextView = itemView.findViewById(R.id.label)
            fun bindTo(name: String) {
                label.text = name
            }
        }

        /**
         * A separate mutable copy, so drags and deletes change only this list and not the one
         * passed in.
         */
        val items: MutableList<TopTab> = mutableListOf<TopTab> ().apply {
            addAll(initialItems)
        }

        /**
         * Snapshot of the current order, read by the activity when saving on back.
         */
        val result: List<TopTab>
            get() {
                return items.toList()
            }

        /**
         * Maps the clicked position to a list index (position 3 gives items[2]) and removes only
         * after confirmation, notifying with the position captured at click.
         */
        private val onDelete: (Int) -> Unit = { pos ->
            val item: TopTab = items[toItemIndex(pos)]
            onConfirmDelete(item) {
                items.remove(item)
                notifyItemRemoved(pos)
            }
        }

        /**
         * Allows vertical drags only; the swipe flags are 0, so rows cannot be swiped away.
         */
        private val itemTouchHelper: ItemTouchHelper = run {
            val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    source: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder): Boolean {
                    // A move is accepted only between two item rows, so nothing can be dropped
                    // onto the header and it stays at position 0.
                    return (source.itemViewType == target.itemViewType &&
                            target.itemViewType == ViewType.ITEM.ordinal)
                }

                override fun onMoved(recyclerView: RecyclerView,
                                     viewHolder: RecyclerView.ViewHolder,
                                     fromPos: Int,
                                     target: RecyclerView.ViewHolder,
                                     toPos: Int,
                                     x: Int,
                                     y: Int) {
                    super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y)
                    // Moves by list index: dragging from position 1 to 3 removes items[0] and
                    // inserts it at index 2, then notifies with the adapter positions.
                    items.add(toItemIndex(toPos), items.removeAt(toItemIndex(fromPos)))
                    notifyItemMoved(fromPos, toPos)
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    //nop due to abstract
                }
            }
            ItemTouchHelper(simpleItemTouchCallback)
        }

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            // The helper is bound to whichever RecyclerView this adapter is attached to, so drags
            // work only after attachment.
            itemTouchHelper.attachToRecyclerView(recyclerView)
        }

        /**
         * One extra row for the header.
         */
        override fun getItemCount(): Int = items.size + 1

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> ViewType.GROUP
                else -> {
                    val sz = items.size
                    val idx = toItemIndex(position)
                    // Any position from 1 to items.size is an item; a position past the list
                    // throws instead of returning a type.
                    if(idx >= 0 && idx < sz) {
                        ViewType.ITEM
                    } else {
                        throw IllegalStateException()
                    }
                }
            }.ordinal
        }

        /*
            positionを表示アイテムのインデックスに変換する。
            先頭にヘッダアイテムが入るため、1をオフセットする必要がある。
         */
        private fun toItemIndex(position: Int): Int {
            return position - 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            return when (ViewType.values()[viewType]) {
                ViewType.GROUP -> {
                    HeaderViewHolder(layoutInflater.inflate(R.layout.top_tab_edit_header_view, parent, false))
                }
                ViewType.ITEM -> {
                    // Every item row shares the adapter's single touch helper and delete handler.
                    ItemViewHolder(layoutInflater.inflate(R.layout.top_tab_edit_item_view, parent, false), itemTouchHelper, onDelete)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when(holder) {
                is HeaderViewHolder -> {
                    holder.bindTo(getTitle(holder.itemView.context, location))
                }
                is ItemViewHolder -> {
                    holder.bindTo(items[toItemIndex(position)])
                }
            }
        }
    }

    companion object {
        /**
         * Tells the channel selection result apart from other results in onActivityResult.
         */
        private const val REQCODE_CHANNEL_SUBSCRIBE = 1
        private const val EXTRA_LOCATION = "location"
        /**
         * The location travels as a Serializable extra and is read back by the lazy location
         * property.
         */
        fun newIntent(context: Context, location: TopTabDataSet.TabLocation): Intent {
            return Intent(context, TopTabEditActivity::class.java).apply {
                putExtra(EXTRA_LOCATION, location)
            }
        }
    }

    /**
     * Lazy because the intent is not ready while the activity is constructed; a missing extra
     * fails this cast on first use.
     */
    private val location by lazy {
        intent.getSerializableExtra(EXTRA_LOCATION) as TopTabDataSet.TabLocation
    }

    private lateinit var adapter: Adapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no tab group for this location the activity closes at once, before adapter is
        // assigned.
        val items: List<TopTab>? = TopTabDataSet.getTabGroup(location)
        if (items == null) {
            finish()
            return
        }

        // Only UnsubscribeChannel goes on to confirm; Unknown or a null action never runs onOk, so
        // the row stays.
        adapter = Adapter(location, items) { item, onOk ->
            item.deleteAction?.let { act ->
                when(act) {
                    is DeleteAction.UnsubscribeChannel -> {
                        unsubscribeFromChannel(act.channelName, item.label, onOk)
                    }
                    is DeleteAction.Unknown -> {
                    }
                }
            }
        }

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = this@TopTabEditActivity.adapter
            layoutManager = LinearLayoutManager(this@TopTabEditActivity.baseContext)
            itemAnimator = DefaultItemAnimator()
            addItemDecoration(DividerItemDecoration(this@TopTabEditActivity.baseContext, DividerItemDecoration.VERTICAL))
        }

        findViewById<View>(R.id.backButton).setOnClickListener { onBackPressed() }

        val addTabView = findViewById<View>(R.id.add_tab_view)
        // The add-tab row is shown only for the channels group, where it opens the channel picker.
        when(location) {
            TabLocation.CHANNELS -> {
                addTabView.apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        // The activity's method: inside apply the view's hidden one would take the result.
                        this@TopTabEditActivity.startActivityForResult(SubscribableChannelSelectActivity.newIntent(this@TopTabEditActivity), REQCODE_CHANNEL_SUBSCRIBE)
                    }
                }
            }
            else -> {
                // nop
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Once a channel is picked the editor closes through finish() directly, not through
        // onBackPressed, so this path neither saves the current order nor sets a result.
        if(resultCode == RESULT_OK) {
            when(requestCode) {
                REQCODE_CHANNEL_SUBSCRIBE -> {
                    finish()
                }
            }
        }
    }

    override fun onBackPressed() {
        // Saves the edited order before returning, and RESULT_OK tells the caller that the tabs
        // may have changed.
        TopTabDataSet.updateTabItems(location, adapter.result)
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Asks for confirmation, then posts the unsubscribe request. onSuccess, which removes the row,
     * runs only for an ok response; on failure the row stays and an error dialog is shown.
     */
    private fun unsubscribeFromChannel(channelName: String, label: String, onSuccess: () -> Unit) {
        AlertDialogFragment().apply {
            this.setClickListener { _, which ->
                if(which == AlertDialogFragment.BUTTON_ID_OK) {
                    val payload = NetworkManager.Payload()
                    // The request URL is built from the channel name and sent with a new Payload;
                    // the result comes back in the callback.
                    NetworkManager.postRequestWithURL(ApplicationData.sharedInstance().apiChannelUnsubscribeUrl(channelName), payload) { res ->
                        if (res.ok()) {
                            onSuccess()
                        } else {
                            APICommunicator.showErrorDialogWithResponseErrorMessage(this@TopTabEditActivity, res.error)
                        }
                    }
                }
                // The dialog is dismissed on either button right away, without waiting for the
                // network response.
                dismiss()
            }
        }.show(
            supportFragmentManager,
            applicationContext.resources.getString(R.string.top_tab_edit_confirm_delete_title),
            applicationContext.resources.getString(R.string.top_tab_edit_confirm_delete_message, label),
            (AlertDialogFragment.BUTTON_ID_OK or AlertDialogFragment.BUTTON_ID_CANCEL)
        )
    }
}
