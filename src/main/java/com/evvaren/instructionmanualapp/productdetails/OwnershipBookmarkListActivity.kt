/*
 * Shows the bookmarks of one Ownership, received as a JSON string extra, and lets the user open,
 * add, edit or delete them. Tapping a row opens a two-choice dialog: open starts
 * WebContentActivity, and edit starts OwnershipBookmarkEditActivity for a result, as the add
 * button also does. Each returned edit becomes a before/after update item applied through
 * OwnershipDataSet, which returns the replacement _ownership, and the list is then refreshed.
 * _requestBookmarkIndex records which row the pending edit is for. On return or back, the current
 * ownership is serialized into the result that getResult reads.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.OwnershipBookmark
import com.evvaren.instructionmanualapp.model.OwnershipUpdate
import com.evvaren.instructionmanualapp.productcontent.WebContentActivity
import com.evvaren.instructionmanualapp.util.EventTracker

import java.net.URL

class OwnershipBookmarkListActivity : EventTracker.GATrackingAppCompatActivity() {
    /**
     * Result handed to the caller, holding the ownership that getResult parses from the returned
     * intent.
     */
    class ActivityResult(
        val ownership: Ownership
    )

    private lateinit var _listView: ListView
    private lateinit var _listAdapter: ListAdapter
    private lateinit var _placeholderLabel: TextView
    /**
     * Index of the bookmark being edited, set just before the edit screen is launched and read in
     * onActivityResult; -1 means the edit adds a new bookmark.
     */
    private var _requestBookmarkIndex: Int = 0

    private lateinit var _ownership: Ownership

    /**
     * Reads _ownership on every call, so assigning a new _ownership and calling
     * notifyDataSetChanged is enough to refresh the rows.
     */
    private inner class ListAdapter: BaseAdapter() {
        override fun getCount(): Int {
            return _ownership.bookmarks.size
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when one is given; otherwise a new row is inflated.
            val view: LinearLayout = (convertView as LinearLayout?) ?: run {
                val inflater = LayoutInflater.from(this@OwnershipBookmarkListActivity)
                inflater.inflate(R.layout.ownershipbookmarklist_item, null) as LinearLayout
            }

            // getOrNull makes an out-of-range position leave the row's texts unchanged instead of
            // throwing.
            _ownership.bookmarks.getOrNull(position)?.let { bookmark ->
                val titleTextView: TextView = view.findViewById(R.id.titleTextView)
                val urlTextView: TextView = view.findViewById(R.id.urlTextView)

                titleTextView.text = bookmark.title
                urlTextView.text = bookmark.url
            }

            return view
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ownershipbookmarklist)

        _listView = findViewById(R.id.listView)
        _placeholderLabel = findViewById(R.id.placeholderLabel)

        val intent = this.intent
        // The ownership extra is required; the !! throws if the activity is started without the
        // extra that newIntent puts in.
        this._ownership = Ownership(SafeJSONObject(intent.getStringExtra(EXTRA_OWNERSHIP)!!))

        _listAdapter = ListAdapter()
        _listView.adapter = _listAdapter

        _listView.setOnItemClickListener { _, _, position, _ ->
            val alertFragment = AlertDialogFragment().apply {
                this.clickListener = { alert, buttonId ->
                    alert.dismiss()
                    // The first item opens the bookmark, any other item edits it
                    if ((AlertDialogFragment.BUTTON_ID_ITEMS and buttonId) != 0) {
                        // Open is chosen only when buttonId has no bits outside BUTTON_ID_ITEMS;
                        // any other bit selects edit.
                        if ((AlertDialogFragment.BUTTON_ID_ITEMS.inv() and buttonId) == 0) {
                            openBookmarkAtIndex(position)
                        } else {
                            editBookmarkAtIndex(position)
                        }
                    }
                }
            }

            // The order of the captions must match the dispatch above: open first, then edit.
            val captions = arrayOf(
                applicationContext.resources.getString(R.string.ownershipbookmarklist_caption_open),
                applicationContext.resources.getString(R.string.ownershipbookmarklist_caption_edit)
            )

            alertFragment.show(supportFragmentManager, "", captions, AlertDialogFragment.BUTTON_ID_CANCEL)
        }

        reloadData()
    }

    override fun onResume() {
        super.onResume()
    }

    fun onReturnClicked(@Suppress("UNUSED_PARAMETER") sender: View?) {
        val intent = Intent()
        // Serializes the current _ownership, so every update applied on this screen reaches the
        // caller.
        intent.putExtra(EXTRA_OWNERSHIP, SafeJSONObject.Builder(this._ownership.json).toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Back acts like return, so the caller always gets RESULT_OK with the edited ownership.
     */
    override fun onBackPressed() {
        this.onReturnClicked(null)
    }

    fun onAddClicked(@Suppress("UNUSED_PARAMETER") sender: View) {
        // -1 marks the coming edit result as a new bookmark; the edit screen starts with an empty
        // URL and title.
        this._requestBookmarkIndex = -1
        startActivityForResult(OwnershipBookmarkEditActivity.newIntent(this, "", ""), REQCODE_OWNERSHIP_BOOKMARK_EDIT)
    }

    private fun addUpdate(before: OwnershipBookmark?, after: OwnershipBookmark?) {
        // Sends a single change item; a null before adds a bookmark, a null after deletes one, and
        // both set replaces one. The returned Ownership replaces the current one.
        _ownership = OwnershipDataSet.dataSet().updateOwnershipWithBookmarks(_ownership, "bookmarks", listOf(
            OwnershipUpdate.BookmarksUpdate.BookmarksUpdateItem(before, after)
        ))
    }

    private fun addBookmarkWithURL(urlString_: String, title: String) {
        var urlString = urlString_

        try {
            val url = URL(urlString)
            if (url.protocol.isNullOrEmpty()) {
                urlString = "http://$urlString"
            }
        }
        catch (ex: Exception) {
            urlString = "http://$urlString"
        }

        // A new bookmark has no id or bookmarkedAt; its localId is the current time in
        // milliseconds.
        val bookmark = OwnershipBookmark(id = null, localId = System.currentTimeMillis(), url = urlString, title = title, bookmarkedAt = null)
        addUpdate(null, bookmark)
    }

    private fun updateBookmarkAtIndex(index: Int, url: String, title: String) {
        _ownership.bookmarks.getOrNull(index)?.let { before ->
            val after = OwnershipBookmark(id = before.id, localId = before.localId, url = url, title = title, bookmarkedAt = before.bookmarkedAt)
            addUpdate(before, after)
        }
    }

    private fun deleteBookmarkAtIndex(index: Int) {
        _ownership.bookmarks.getOrNull(index)?.let { before ->
            addUpdate(before, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled edits and results without data are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == REQCODE_OWNERSHIP_BOOKMARK_EDIT) {
                val result = OwnershipBookmarkEditActivity.getResult(data)
                // Index -1 adds a bookmark. For an existing row, an empty URL and an empty title
                // together delete it, and anything else updates it. For example, index 2 with url
                // "" and title "" deletes the third bookmark.
                if (this._requestBookmarkIndex == -1) {
                    // The event reads productId before the add; the delete and update events read
                    // it after the change is applied.
                    EventTracker.Event.OwnershipsAddFavoritePage(this._ownership.productId).send()
                    addBookmarkWithURL(result.url, result.title)
                }
                else if (result.url.isEmpty() && result.title.isEmpty()) {
                    deleteBookmarkAtIndex(this._requestBookmarkIndex)
                    EventTracker.Event.OwnershipsRemoveFavoritePage(this._ownership.productId).send()
                }
                else {
                    updateBookmarkAtIndex(this._requestBookmarkIndex, result.url, result.title)
                    EventTracker.Event.OwnershipsChangeFavoritePage(this._ownership.productId).send()
                }
                // Runs after any of the three branches so the list and placeholder reflect the new
                // _ownership.
                reloadData()
            }
        }
    }

    private fun reloadData() {
        // The placeholder shows only when there are no bookmarks.
        _placeholderLabel.visibility = if (_ownership.bookmarks.size > 0) View.INVISIBLE else View.VISIBLE
        _listAdapter.notifyDataSetChanged()
    }

    internal fun openBookmarkAtIndex(index: Int) {
        // An index that no longer exists is ignored instead of crashing.
        _ownership.bookmarks.getOrNull(index)?.let { bookmark ->
            startActivity(WebContentActivity.newIntent(applicationContext, Uri.parse(bookmark.url), bookmark.title))
        }
    }

    internal fun editBookmarkAtIndex(index: Int) {
        _ownership.bookmarks.getOrNull(index)?.let { bookmark ->
            this._requestBookmarkIndex = index
            startActivityForResult(OwnershipBookmarkEditActivity.newIntent(this, bookmark.url, bookmark.title), REQCODE_OWNERSHIP_BOOKMARK_EDIT)
        }
    }

    companion object {
        @Suppress("unused")
        private const val TAG = "OwnershipBookmarkLAct"

        /**
         * Request code that onActivityResult checks to recognize results from the bookmark edit
         * screen.
         */
        private const val REQCODE_OWNERSHIP_BOOKMARK_EDIT = 1

        private const val EXTRA_OWNERSHIP = "ownership"

        /**
         * Serializes the ownership under the same key that onCreate reads.
         */
        fun newIntent(context: Context, ownership: Ownership): Intent {
            return Intent(context, OwnershipBookmarkListActivity::class.java).apply {
                putExtra(EXTRA_OWNERSHIP, SafeJSONObject.Builder(ownership.json).toString())
            }
        }

        /**
         * Parses the ownership that onReturnClicked stored; the !! throws if the intent lacks the
         * extra.
         */
        fun getResult(intent: Intent): ActivityResult {
            return ActivityResult(
                ownership = Ownership(SafeJSONObject(intent.getStringExtra(EXTRA_OWNERSHIP)!!))
            )
        }
    }
}
