/*
 * Shows one product's PDF manual in a paged viewer, downloading or reloading a locally cached copy
 * and offering an outline, bookmarks, text search, sharing and cache deletion. onCreate picks the
 * URL and then either loads the cached file through loadPdf, re-downloads it through downloadPdf,
 * or asks the user what to do. Once a document is open, the PDF view's page-changed callback goes
 * to showPageNo, which sets pageNumber. The one-second watch timer, bookmark creation and search
 * reporting all read pageNumber. The left panel, the cover and the pull-up menu share the
 * showLeftPanel and outlineMode flags, and updateMode only restyles the panel while it is shown.
 */
package com.evvaren.instructionmanualapp.productcontent

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.radaee.pdf.Document
import com.radaee.pdf.Global
import com.radaee.pdf.Page
import com.radaee.reader.PDFLayoutView
import com.radaee.view.ILayoutView
import com.evvaren.instructionmanualapp.ApiCommunicationService
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeDateTime
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.common.PullUpLinearLayout
import com.evvaren.instructionmanualapp.dataset.PDFBookmarkSet
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.model.Product
import com.evvaren.instructionmanualapp.model.ProductContent
import com.evvaren.instructionmanualapp.util.EventTracker
import com.evvaren.instructionmanualapp.util.Log

import java.io.File
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * Full-screen manual viewer. It must be started with an intent from newIntent or newIntentFromWeb,
 * because onCreate finishes at once when the content extra is missing.
 */
class InstructionManualActivity : EventTracker.GATrackingAppCompatActivity() {
    /**
     * Product the content belongs to; it defaults to 0 when the extra is absent. It is sent with
     * every analytics event and written into the inquiry text.
     */
    internal var productId: Long = 0
    private var modelNumber = ""
    private var manufacturer = ""

    companion object {
        private val TAG = "InstructionManualAct"

        private val EXTRA_CONTENT = "content"
        private val EXTRA_PRODUCT_ID = "productID"
        private val EXTRA_MODEL_NUMBER = "modelNumber"
        private val EXTRA_MANUFACTURER = "manufacturer"
        private val EXTRA_URL = "url"
        /**
         * Returned by loadPdf itself when the cached file is older than the content's updatedAt,
         * so onCreate discards it and downloads again.
         */
        private val UPDATED_PDF = -4
        /**
         * Compared against the non-zero Open result that loadPdf passes through; only this code
         * leads to the re-download prompt in onCreate.
         */
        private val BROKEN_PDF = -3

        /**
         * Builds the normal launch intent. The content travels as a JSON string and is rebuilt by
         * onCreate, and a null product gives empty model and manufacturer extras.
         */
        fun newIntent(context: Context, content: ProductContent, productId: Long, product: Product?): Intent {
            val intent = Intent(context, InstructionManualActivity::class.java)
            intent.putExtra(EXTRA_CONTENT, SafeJSONObject.Builder(content.json).toString())
            intent.putExtra(EXTRA_PRODUCT_ID, productId)
            intent.putExtra(EXTRA_MODEL_NUMBER, product?.modelNumber ?: "")
            intent.putExtra(EXTRA_MANUFACTURER, product?.manufacturer ?: "")
            return intent
        }

        /**
         * Launch intent for content opened from a web page. The URL extra then overrides the
         * content's own URL everywhere the activity derives one, and the model and manufacturer
         * stay empty.
         */
        fun newIntentFromWeb(context: Context, contentJsonStr: String, productId: Long, url: String): Intent {
            val intent = Intent(context, InstructionManualActivity::class.java)
            intent.putExtra(EXTRA_CONTENT, contentJsonStr)
            intent.putExtra(EXTRA_PRODUCT_ID, productId)
            intent.putExtra(EXTRA_URL, url)
            return intent
        }
    }

    /**
     * Page count of the open document. It stays 0 until loadPdf succeeds, so the next button does
     * nothing before then.
     */
    private var totalPages = 0

    private var pullupLayout: PullUpLinearLayout? = null
    private var cover: FrameLayout? = null
    /**
     * True while the outline/bookmark panel is slid open; onToggleLeftPanel is the only place that
     * flips it.
     */
    private var showLeftPanel = false

    /**
     * One-shot timer that hides the page-number badge; showPageNo replaces it on every page
     * change.
     */
    private var pageNoLabelHideTimer: Timer? = null

    /**
     * Created on the main thread while the activity is constructed, so Runnables posted from Timer
     * threads run on the UI thread.
     */
    private val handler = Handler()
    /**
     * Fires every second to measure how long the reader stays on one page; cancelled in
     * onBackPressed and onDestroy.
     */
    private var pageStayWatchTimer: Timer? = null
    /**
     * Seconds counted on the current page; it is reset to 0 when the page changes.
     */
    private var stayingTimeOnTheSamePage = 0

    private val outlineArrayAdapter = PDFOutlineListAdapter(this)
    /**
     * Internal so doEdit and the add-bookmark dialog can refresh it after changing the content's
     * bookmark set.
     */
    internal val bookmarkArrayAdapter = PDFBookmarkListAdapter(this)
    /**
     * Zero-based current page, set only by showPageNo. It stays -1 until the PDF view reports its
     * first page, and doPageStayWatch is idle while it is -1.
     */
    internal var pageNumber = -1
    /**
     * Page seen at the previous watch tick, compared with pageNumber to detect a page change.
     */
    private var lastPageNumber = -1
    /**
     * True when the left panel shows the outline list, false when it shows bookmarks.
     */
    private var outlineMode = true
    /**
     * Last query passed to the PDF view. findText compares against it to decide whether the search
     * must be restarted.
     */
    private var searchText = ""
    /**
     * Lets onSearchFinished report only the first result of each new query; findText sets it back
     * to true whenever the query changes.
     */
    private var isFirstSearch = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instructionmanual)

        // The PDF library's global state is initialised before any Document is created in loadPdf.
        Global.Init(this)
        Global.debug_mode = false


        val intent = intent
        val contentJsonStr = intent.getStringExtra(EXTRA_CONTENT)

        var content: ProductContent? = null
        if (contentJsonStr != null) {
            val json = SafeJSONObject(contentJsonStr)
            content = ProductContent(json)
        }
        productId = intent.getLongExtra(EXTRA_PRODUCT_ID, 0)
        modelNumber = intent.getStringExtra(EXTRA_MODEL_NUMBER) ?: ""
        manufacturer = intent.getStringExtra(EXTRA_MANUFACTURER) ?: ""
        var webLoadedUrl: String? = null
        if (intent.hasExtra(EXTRA_URL)) {
            webLoadedUrl = intent.getStringExtra(EXTRA_URL)
        }
        // Without parsable content there is nothing to show or download, so the activity closes
        // before any view is wired.
        if (content == null) {
            finish()
            return
        }
        val contentsView = findViewById<View>(R.id.contentsView) as PDFLayoutView

        // URL precedence is the web URL, then the content URL, then an empty string. Each later
        // helper repeats this chain, so they all address the same cache file.
        val url = webLoadedUrl ?: content.getURL() ?: ""
        if (content.cacheExists(url)) {
            val pdfPath = content.cachedPath(url)
            // A path in lockedPdfs means a download into it is still running, so the partial file
            // is not opened.
            if (SettingData.sharedInstance().lockedPdfs.contains(pdfPath)) {
                showPdfDownloadingNowDialog()
            } else {
                val ret = loadPdf(content, pdfPath, contentsView)
                // A stale cache is deleted and fetched again without asking. Any other non-zero
                // code from Open other than BROKEN_PDF falls through here with no dialog.
                if (ret == UPDATED_PDF) {
                    deleteCache(content, webLoadedUrl)
                    downloadPdf(content, webLoadedUrl, contentsView)
                } else if (ret == BROKEN_PDF) {
                    val alert = AlertDialogFragment()
                    // OK removes the broken file and downloads it again, Cancel closes the viewer.
                    alert.setClickListener{ sender, buttonIndex ->
                        sender.dismiss()
                        when (buttonIndex) {
                            AlertDialogFragment.BUTTON_ID_OK -> {
                                deleteCache(content, webLoadedUrl)
                                downloadPdf(content, webLoadedUrl, contentsView)
                            }
                            AlertDialogFragment.BUTTON_ID_CANCEL ->  finish()
                        }
                    }
                    val title = applicationContext.resources
                        .getString(R.string.instruction_manual_dialog_title)
                    val messages = applicationContext.resources
                        .getString(R.string.instruction_manual_dialog_redownload_pdf_message)
                    val buttons = AlertDialogFragment.BUTTON_ID_CANCEL or
                            AlertDialogFragment.BUTTON_ID_OK
                    alert.show(supportFragmentManager, title, messages, buttons)
                }
            }
        } else {
            downloadPdf(content, webLoadedUrl, contentsView)
        }

        val titleLabel = findViewById<TextView>(R.id.titleLabel)
        titleLabel?.text = content.name

        val outlineListView = findViewById<ListView>(R.id.outlineListView)
        // Outline rows jump to their page and then close the panel through the same toggle used by
        // the menu button.
        if (outlineListView != null) {
            outlineListView.adapter = outlineArrayAdapter

            outlineListView.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
                val item = parent.getItemAtPosition(position) as PDFOutlineItem
                contentsView.PDFGotoPage(item.pageNo)
                onToggleLeftPanel()
            }
        }

        val bookmarkListView = findViewById<ListView>(R.id.bookmarkListView)
        if (bookmarkListView != null) {
            // The adapter is filled only when the content has a bookmark set; otherwise the list
            // starts empty.
            content.bookmarks?.let { bookmarkArrayAdapter.setBookmarkSet(it) }
            bookmarkListView.adapter = bookmarkArrayAdapter

            bookmarkListView.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
                val item = parent.getItemAtPosition(position) as PDFOutlineItem
                contentsView.PDFGotoPage(item.pageNo)
                onToggleLeftPanel()
            }
            // Long-pressing a bookmark opens an item list of rename and delete. Returning true
            // consumes the press, so the plain click listener does not also jump to the page.
            bookmarkListView.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, targetIndex, _ ->
                val alert = AlertDialogFragment()
                alert.setClickListener{ sender, buttonIndex ->
                    sender.dismiss()
                    // The item bit marks a list choice, and the remaining bits give its position
                    // in titles: 0 leads to rename and 1 to delete in doEdit.
                    if ((buttonIndex and AlertDialogFragment.BUTTON_ID_ITEMS) != 0) {
                        val itemIndex = (buttonIndex and AlertDialogFragment.BUTTON_ID_ITEMS.inv())
                        doEdit(itemIndex, content, targetIndex)
                    }
                }
                val titles = arrayOf(
                    applicationContext.resources
                        .getString(R.string.instruction_manual_dialog_name_change),
                    applicationContext.resources
                        .getString(R.string.instruction_manual_dialog_delete)
                )
                val title = applicationContext.resources
                    .getString(R.string.instruction_manual_dialog_edit)
                alert.show(
                    supportFragmentManager, title, titles,
                    AlertDialogFragment.BUTTON_ID_CANCEL
                )
                true
            }
        }


        val backButton = findViewById<ImageButton>(R.id.backButton)
        backButton?.setOnClickListener { onBackPressed() }
        val searchEditButton = findViewById<ImageButton>(R.id.search_button)
        searchEditButton?.setOnClickListener { onSearchPressed(content.contentID) }

        val outlineButton = findViewById<ImageButton>(R.id.outlineButton)
        outlineButton?.setOnClickListener {
            outlineMode = true
            updateMode()
        }

        val bookmarkButton = findViewById<ImageButton>(R.id.bookmarkButton)
        bookmarkButton?.setOnClickListener {
            outlineMode = false
            updateMode()
        }

        val menuButton = findViewById<ImageButton>(R.id.menuButton)
        menuButton?.setOnClickListener { onToggleLeftPanel() }

        val topButton = findViewById<ImageButton>(R.id.topButton)
        topButton?.setOnClickListener { contentsView.PDFGotoPage(0) }

        val prevButton = findViewById<ImageButton>(R.id.prevButton)
        prevButton?.setOnClickListener {
            // Bounds are checked here so the view is never asked for page -1; the next button
            // below likewise stops at totalPages - 1.
            val pg = contentsView.PDFGetCurrPage() - 1
            if (pg >= 0) {
                contentsView.PDFGotoPage(pg)
            }
        }

        val appendButton = findViewById<ImageButton>(R.id.appendButton)
        appendButton?.setOnClickListener { onAddBookMark(content) }

        val nextButton = findViewById<ImageButton>(R.id.nextButton)
        nextButton?.setOnClickListener {
            val pg = contentsView.PDFGetCurrPage() + 1
            if (pg < totalPages) {
                contentsView.PDFGotoPage(pg)
            }
        }

        val endButton = findViewById<ImageButton>(R.id.endButton)
        endButton?.setOnClickListener { contentsView.PDFGotoPage(totalPages - 1) }

        cover = findViewById<View>(R.id.cover) as FrameLayout
        // The cover sits over the document while something is open. Tapping it closes the left
        // panel first, and only when the panel is already closed does it collapse the pull-up
        // menu.
        cover!!.setOnClickListener {
            if (showLeftPanel) {
                onToggleLeftPanel()
            } else {
                // pullupLayout is assigned further down in onCreate, but this listener and those
                // below only run after onCreate returns, so the field is set by then.
                if (pullupLayout!!.expanded) {
                    pullupLayout!!.setExpand(false)
                }
            }
        }

        // 本文検索
        val searchEditText = findViewById<View>(R.id.searchEditText) as EditText
        // Enter on a hardware key-down searches forward. The event is sent after findText so
        // searchText already holds the new query.
        searchEditText.setOnEditorActionListener(TextView.OnEditorActionListener { textView, actionId, event ->
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (!searchEditText.getText().isNullOrEmpty()) {
                    findText(
                        searchEditText,
                        this@InstructionManualActivity,
                        contentsView,
                        1
                    )
                    EventTracker.Event.ContentsPdfSearch(
                        content.contentID, productId,
                        searchText
                    ).send()
                }
                return@OnEditorActionListener false
            }
            false
        })
        // While typing, the pull-up menu is hidden and the panel closed so the search bar stays
        // clear. Losing focus restores the menu and hides the soft keyboard.
        searchEditText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                pullupLayout!!.visibility = View.INVISIBLE
                if (pullupLayout!!.expanded) {
                    pullupLayout!!.setExpand(false)
                }
                if (showLeftPanel) {
                    onToggleLeftPanel()
                }
            } else {
                pullupLayout!!.visibility = View.VISIBLE
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                val clearSearchEditTextButton = findViewById<View>(R.id.clearSearchEditTextButton) as ImageButton
                if (searchEditText.length() > 0) {
                    clearSearchEditTextButton.visibility = View.VISIBLE
                } else {
                    clearSearchEditTextButton.visibility = View.GONE
                }
            }
        })
        // Back while the field has focus moves focus to the pull-up layout instead of leaving the
        // activity. The resulting focus loss hides the keyboard through the listener above.
        searchEditText.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                pullupLayout!!.requestFocusFromTouch()
                return@OnKeyListener true
            }
            else {
                return@OnKeyListener false
            }
        })
        val searchPrevButton = findViewById<View>(R.id.searchPrevButton) as ImageButton
        searchPrevButton.setOnClickListener(View.OnClickListener {
            findText(searchEditText, this@InstructionManualActivity, contentsView, -1)
            if (!searchEditText.getText().isNullOrEmpty()) {
                EventTracker.Event.ContentsPdfSearchPrev(
                    content.contentID, productId,
                    searchText
                ).send()
            }
        })
        val searchButton = findViewById<View>(R.id.searchButton) as ImageButton
        searchButton.setOnClickListener(View.OnClickListener {
            findText(searchEditText, this@InstructionManualActivity, contentsView, 1)
            if (!searchEditText.getText().isNullOrEmpty()) {
                EventTracker.Event.ContentsPdfSearchNext(
                    content.contentID, productId,
                    searchText
                ).send()
            }
        })
        val bodySearchLayout = findViewById<View>(R.id.bodySearchLayout) as LinearLayout
        val searchCloseButton = findViewById<View>(R.id.searchCloseButton) as ImageButton
        // Closing only hides the search bar; searchText and the view's search state are kept, so
        // reopening with the same text continues the old search.
        searchCloseButton.setOnClickListener(View.OnClickListener { bodySearchLayout.setVisibility(View.GONE) })
        val clearSearchEditTextButton = findViewById<View>(R.id.clearSearchEditTextButton) as ImageButton
        clearSearchEditTextButton.setOnClickListener(View.OnClickListener { searchEditText.getText().clear() })

        pullupLayout = findViewById<View>(R.id.pullup_layout) as PullUpLinearLayout
        pullupLayout!!.rootColor = resources.getColor(R.color.instruction_manual_floating_action_button_root_color)
        // The cover stays up while either the panel is open or the menu is expanded, so collapsing
        // the menu does not hide it under an open panel.
        pullupLayout!!.pullUpListener = { expand ->
            showCover(showLeftPanel || expand)
        }

        val pullupItems = ArrayList<PullUpLinearLayout.PullUpItem>()
        pullupItems.add(
            PullUpLinearLayout.PullUpItem(
                R.drawable.circle_share,
                resources.getColor(R.color.instruction_manual_floating_action_button_color),
                getString(R.string.instruction_manual_activity_icon_share)
            ) {
                onShareClicked(content, webLoadedUrl)
                pullupLayout!!.setExpand(false)
            }
        )
        pullupItems.add(
            PullUpLinearLayout.PullUpItem(
                R.drawable.circle_trash,
                resources.getColor(R.color.instruction_manual_floating_action_button_color),
                getString(R.string.instruction_manual_activity_icon_delete_cache)
            ) {
                onDeleteCacheButton(content, webLoadedUrl)
                pullupLayout!!.setExpand(false)
            }
        )
        pullupItems.add(
            PullUpLinearLayout.PullUpItem(
                R.drawable.circle_search,
                resources.getColor(R.color.instruction_manual_floating_action_button_color),
                getString(R.string.instruction_manual_activity_icon_search)
            ) {
                onSearchPressed(content.contentID)
            }
        )
        pullupItems.add(
            PullUpLinearLayout.PullUpItem(
                R.drawable.circle_page,
                resources.getColor(R.color.instruction_manual_floating_action_button_color),
                getString(R.string.instruction_manual_activity_icon_page)
            ) {
                // If the panel is closed, or already open on the outline, it is toggled: closed
                // opens, and outline-open closes. If it is open on bookmarks it stays open and
                // only switches lists.
                if ((!showLeftPanel) || (outlineMode)) {
                    onToggleLeftPanel()
                }
                outlineMode = true
                updateMode()
                pullupLayout!!.setExpand(false)
            }
        )
        pullupItems.add(
            PullUpLinearLayout.PullUpItem(
                R.drawable.circle_bookmark_star,
                resources.getColor(R.color.instruction_manual_floating_action_button_color),
                getString(R.string.instruction_manual_activity_icon_star)
            ) {
                // Mirror of the outline item: it opens a closed panel, closes one already showing
                // bookmarks, and switches an outline panel to bookmarks without closing it.
                if ((!showLeftPanel) || !outlineMode) {
                    onToggleLeftPanel()
                }
                outlineMode = false
                updateMode()
                pullupLayout!!.setExpand(false)
            }
        )
        pullupItems.add(
            PullUpLinearLayout.PullUpItem(
                R.drawable.circle_bookmark,
                resources.getColor(R.color.instruction_manual_floating_action_button_color),
                getString(R.string.instruction_manual_activity_icon_bookmark)
            ) {
                onAddBookMark(content)
                pullupLayout!!.setExpand(false)
            }
        )


        pullupLayout!!.items = pullupItems

        // The task runs on a timer thread, so each tick is posted to the handler and
        // doPageStayWatch only touches state on the UI thread.
        pageStayWatchTimer = Timer()
        pageStayWatchTimer!!.schedule(object : TimerTask() {
            override fun run() {
                handler.post {
                    doPageStayWatch(content)
                }
            }
        }, 1000, 1000)

        // Does nothing at start because the panel is closed; the list colours are first applied
        // when the panel opens.
        updateMode()
    }

    /**
     * Timers are cancelled before finishing so no tick or hide task posts to a finished activity;
     * the super call is skipped and finish is used directly.
     */
    public override fun onBackPressed() {
        if (pageNoLabelHideTimer != null) {
            pageNoLabelHideTimer!!.cancel()
            pageNoLabelHideTimer = null
        }
        pageStayWatchTimer?.cancel()
        pageStayWatchTimer = null


        finish()
    }

    override fun onDestroy() {
        pageStayWatchTimer?.cancel()
        pageStayWatchTimer = null
        super.onDestroy()
    }

    /**
     * A changed query restarts the search in the view and re-arms first-result reporting. An
     * unchanged query just steps to the next hit in direction dir, which is 1 forward and -1
     * backward.
     */
    private fun findText(text: EditText, host: InstructionManualActivity, view: PDFLayoutView, dir: Int) {
        val a_text = text.text.toString()
        if (host.searchText != a_text) {
            view.PDFFindStart(a_text, false, false)
            host.searchText = a_text
            host.isFirstSearch = true
        }
        view.PDFFind(dir)
    }


    /**
     * Resolves the URL the same way as onCreate and returns whatever the content's deleteCache
     * reports.
     */
    private fun deleteCache(content: ProductContent, webLoadedUrl: String?): Boolean {
        val url = webLoadedUrl ?: content.getURL() ?: ""
        return content.deleteCache(url ?: "")
    }

    /**
     * webLoadedUrl が null のときは content の URL を使う
     */
    private fun downloadPdf(content: ProductContent, webLoadedUrl: String?, contentsView: PDFLayoutView) {
        // Shows a progress overlay and starts an asynchronous fetch into the cache path.
        // PdfDownloadCallback receives the path, views and content so it can continue once the
        // file arrives.
        val progressLayout = findViewById<View>(R.id.progressLayout) as RelativeLayout
        val loadingProgressView = findViewById<View>(R.id.loadingProgressView) as ProgressBar
        val fileDownload = FileDownload()
        val url = webLoadedUrl ?: content.getURL() ?: ""
        val pdfPath = content.cachedPath(url)

        // The storage directory is prepared before the target path is handed to the downloader.
        content.createStoredPath()

        // The path is locked before the request starts, so a second viewer on the same PDF sees
        // the lock and shows the busy dialog instead of opening a partial file.
        if (!SettingData.sharedInstance().lockedPdfs.contains(pdfPath)) {
            SettingData.sharedInstance().lockedPdfs.add(pdfPath)
            progressLayout.visibility = View.VISIBLE
            fileDownload.getRequestWithURL(url, pdfPath, NotTextMimeFilter,
                PdfDownloadCallback(pdfPath, progressLayout, this, content, contentsView, loadingProgressView))
        } else {
            showPdfDownloadingNowDialog()
        }
    }

    /**
     * Tells that another download of this PDF is still running. OK only closes the viewer.
     */
    private fun showPdfDownloadingNowDialog() {
        val alert = AlertDialogFragment()
        alert.setClickListener{ sender, buttonIndex->
            sender.dismiss()
            when (buttonIndex) {
                AlertDialogFragment.BUTTON_ID_OK -> {
                    finish()
                }
            }
        }
        val title = applicationContext.resources
            .getString(R.string.instruction_manual_dialog_title)
        val messages = applicationContext.resources
            .getString(R.string.instruction_manual_dialog_pdf_downloading_now)
        alert.show(supportFragmentManager, title, messages, AlertDialogFragment.BUTTON_ID_OK)
    }

    /**
     * Runs once a second on the UI thread and counts whole seconds spent on one page.
     */
    private fun doPageStayWatch(content: ProductContent) {
        // 同一ページ上にいる経過時間を調べる
        if (pageNumber == -1) {
            return
        }
        if (lastPageNumber == pageNumber) {
            stayingTimeOnTheSamePage += 1
            // 5秒間隔じゃないと飛ばす
            if (stayingTimeOnTheSamePage % 5 == 0) {
                if (content.type == "pdf") {
                    val pageRelativePosition = pageNumber + 1
                    // The extra type and id come from optional extra data and are sent as null
                    // when it is missing.
                    val extraContentType = content.extraDataJson?.getStringOrNull("extra_content_type")
                    val contentId = content.extraDataJson?.getLongOrNull("extra_content_id")
                    EventTracker.Event.ContentsPdfView(
                        content.contentID, productId,
                        pageRelativePosition, extraContentType, contentId
                    ).send()
                }
            }
        } else {
            stayingTimeOnTheSamePage = 0
        }
        lastPageNumber = pageNumber
    }

    /**
     * aActionIndex comes from the long-press menu, where 0 is rename and anything else is delete;
     * targetPos is the list position, which matches the bookmark set index because the adapter
     * mirrors it in order.
     */
    fun doEdit(aActionIndex: Int, content: ProductContent, targetPos: Int) {
        if (aActionIndex == 0) { // 名称変更
            // With no bookmark set there is nothing to rename, so no dialog is shown.
            val bm = content.bookmarks ?: return
            val alert = AlertDialogFragment()

            val bmIndex = targetPos
            alert.setClickListener{ sender, buttonIndex ->
                if (buttonIndex == AlertDialogFragment.BUTTON_ID_OK) {
                    val item = bm.itemAtIndex(bmIndex)
                    item.title = sender.editString ?: ""
                    bm.save()
                    bookmarkArrayAdapter.setBookmarkSet(bm)
                }
            }
            // The edit field starts with the current title, and an empty edit result is stored as
            // an empty title.
            alert.editString = bm.itemAtIndex(bmIndex).title
            val title = applicationContext.resources
                .getString(R.string.instruction_manual_dialog_name_change)
            alert.show(supportFragmentManager, title, "",
                AlertDialogFragment.BUTTON_ID_CANCEL or AlertDialogFragment.BUTTON_ID_EDIT)
        } else { // 削除
            val bm = content.bookmarks
            if (bm != null) {
                // The content id and current page are passed along with the index to the bookmark
                // set's removal.
                bm.removeAtIndex(targetPos, content.contentID, pageNumber)
                bookmarkArrayAdapter.setBookmarkSet(bm)
            }
        }
    }

    /**
     * Opens the search bar and brings up the keyboard. Hiding first and then toggling makes the
     * keyboard appear even when it was not showing.
     */
    private fun onSearchPressed(contentId: Long) {
        val searchLayout = findViewById<View>(R.id.bodySearchLayout) as LinearLayout
        if (searchLayout.visibility == View.GONE) {
            searchLayout.visibility = View.VISIBLE
        }
        val searchEditText = findViewById<EditText>(R.id.searchEditText)
        val inputMethodManager =
            this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        inputMethodManager.hideSoftInputFromWindow(
            searchEditText.windowToken, 0
        )
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 1)
        // The cursor goes to the end of any previous query. Requesting focus fires the focus
        // listener, which hides the pull-up menu and closes the panel.
        searchEditText.setSelection(searchEditText.getText().length)
        searchEditText.requestFocus()
    }

    /**
     * aActionIndex is the share menu position: 0 opens the URL in a viewer app, 1 sends it as a
     * PDF share, and any other value sends it as plain text. Each branch also starts
     * ApiCommunicationService after launching the other app.
     */
    fun doShare(content: ProductContent, webLoadedUrl: String?, aActionIndex: Int) {
        val url = webLoadedUrl ?: content.getURL() ?: ""

        try {
            when (aActionIndex) {
                0 -> {
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)

                    if (content.type == "pdf") {
                        EventTracker.Event.ContentsOpenPdfInBrowser(content.contentID).send()
                    }

                    // Only this branch catches a missing handler itself and shows a close-only
                    // message; branches 1 and 2 rely on the outer catch.
                    try {
                        startActivity(intent)
                        startService(ApiCommunicationService.newIntent(this@InstructionManualActivity))
                    } catch (e: ActivityNotFoundException) {
                        // 開くアプリがありません
                        e.printStackTrace()
                        val alert = AlertDialogFragment()
                        val msg = resources.getString(R.string.open_web_browser_failed_message)
                        alert.showMessageWithCloseButton(this, msg)
                    }
                }
                1 -> {
                    val pdfUri = Uri.parse(url)
                    // The URL is both the intent data and EXTRA_TEXT, so receivers that read
                    // either field get it.
                    val shareIntent = Intent(Intent.ACTION_SEND, pdfUri)
                    shareIntent.type = "application/pdf"
                    shareIntent.putExtra(Intent.EXTRA_TEXT, url)

                    if (content.type == "pdf") {
                        EventTracker.Event.ContentsSharePdf(content.contentID).send()
                    }

                    startActivity(shareIntent)
                    startService(ApiCommunicationService.newIntent(this@InstructionManualActivity))
                }
                else -> {
                    val sendIntent: Intent
                    sendIntent = Intent(Intent.ACTION_SEND)
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(Intent.EXTRA_TEXT, url)

                    if (content.type == "pdf") {
                        EventTracker.Event.ContentsSendPdfUrl(content.contentID).send()
                    }

                    startActivity(sendIntent)
                    startService(ApiCommunicationService.newIntent(this@InstructionManualActivity))
                }
            }
        } catch (e: Exception) {
            // The type is matched by simple class name. A missing receiver in the send branches
            // gets an error dialog, and every other exception is only logged.
            if (e.javaClass.simpleName == "ActivityNotFoundException") {
                val alert = AlertDialogFragment()
                alert.setClickListener { sender, _ ->
                    sender.dismiss()
                }
                val title = applicationContext.resources
                    .getString(R.string.dialog_title_error)
                alert.show(supportFragmentManager, title,
                    applicationContext.resources
                        .getString(R.string.instruction_manual_failed_open_other_app),
                    AlertDialogFragment.BUTTON_ID_OK)
            } else {
                Log.e(TAG, "doShare", e)
            }
        }
    }

    /**
     * Flips the panel state and slides the body 246dp to the right or back over 300ms. The button
     * list, cover and pull-up menu follow the new state.
     */
    private fun onToggleLeftPanel() {
        showLeftPanel = !showLeftPanel

        val start = ApplicationData.sharedInstance().pixelWithDp(246)
        // Example: opening animates from 0 to the panel width in pixels, and closing animates from
        // that width back to 0.
        val startX = if (showLeftPanel) 0 else start
        val endX = if (showLeftPanel) start else 0

        pullupLayout!!.visibility = if (showLeftPanel) View.INVISIBLE else View.VISIBLE

        if (showLeftPanel) {
            val bodySearchLayout = findViewById<View>(R.id.bodySearchLayout) as LinearLayout
            bodySearchLayout.visibility = View.GONE
        }

        // Called after the flag flip, so opening applies the current list and button colours while
        // closing leaves them untouched.
        updateMode()

        val view = findViewById<View>(R.id.bodyLayout) as RelativeLayout
        // Taking focus from the search field triggers its focus listener, which hides the
        // keyboard.
        view.requestFocusFromTouch()
        view.left = 0

        val translate = TranslateAnimation(startX.toFloat(), endX.toFloat(), 0f, 0f)
        translate.duration = 300
        translate.fillAfter = true
        translate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                view.clearAnimation()
            }

            // The animation only moves the drawing, so at the end the margin and left edge are set
            // to endX to make touches land where the body now appears.
            override fun onAnimationEnd(animation: Animation) {
                view.clearAnimation()
                var currentLayoutParams: RelativeLayout.LayoutParams = view.layoutParams as RelativeLayout.LayoutParams
                currentLayoutParams.leftMargin = endX
                currentLayoutParams.setMarginStart(endX)
                currentLayoutParams.topMargin = 0
                view.left = endX

                view.setLayoutParams(currentLayoutParams)
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }

        })
        view.startAnimation(translate)

        showCover(showLeftPanel)
    }

    /**
     * Visible shows the cover and anything else makes it INVISIBLE; the early returns skip a call
     * that would not change it.
     */
    fun showCover(visible: Boolean) {
        if (visible && (this.cover!!.visibility == View.VISIBLE)) {
            return
        }
        if (!visible && (this.cover!!.visibility == View.GONE)) {
            return
        }
        this.cover!!.setVisibility(if (visible) View.VISIBLE else View.INVISIBLE)
    }

    /**
     * Asks before deleting. On Delete the cached file is removed and the viewer closes, since the
     * open document no longer has a backing cache.
     */
    fun onDeleteCacheButton(content: ProductContent, webLoadedUrl: String?) {
        val alert = AlertDialogFragment()

        val url = webLoadedUrl
            ?: content.getURL() ?: ""

        if (content.type == "pdf") {
            EventTracker.Event.ContentsConfirmDeletePdfCache(content.contentID).send()
        }

        alert.setClickListener{ sender, buttonIndex ->
            sender.dismiss()
            if (buttonIndex == AlertDialogFragment.BUTTON_ID_DELETE) {
                // The already resolved URL is passed as the web URL, so deleteCache uses it
                // unchanged.
                deleteCache(content, url)
                if (content.type == "pdf") {
                    EventTracker.Event.ContentsDeletePdfCache(content.contentID).send()
                }
                finish()
            }
        }
        val title = applicationContext.resources
            .getString(R.string.instruction_manual_dialog_delete_cache)
        val messages = applicationContext.resources
            .getString(R.string.instruction_manual_dialog_delete_cache_message)
        val buttons = AlertDialogFragment.BUTTON_ID_CANCEL or AlertDialogFragment.BUTTON_ID_DELETE
        alert.show(supportFragmentManager, title, messages, buttons)
    }

    /**
     * Adds a bookmark for the current page with a title the user can edit.
     */
    private fun onAddBookMark(content: ProductContent) {
        val alert = AlertDialogFragment()
        alert.setClickListener { sender, buttonIndex ->
            sender.dismiss()
            if (buttonIndex == AlertDialogFragment.BUTTON_ID_OK) {
                val bm = content.bookmarks
                if (bm != null) {
                    bm.addWithTitle(sender.editString ?: "", pageNumber, content.contentID)
                    bookmarkArrayAdapter.setBookmarkSet(bm)
                }
            }
        }

        // The suggested title is the outline entry covering pageNumber, or empty when the document
        // has no outline.
        alert.editString =
            PDFOutlineListAdapter.getTitleAtPageNo(
                outlineArrayAdapter,
                pageNumber
            )

        val title = applicationContext.resources
            .getString(R.string.instruction_manual_dialog_add_bookmark)
        val messages = applicationContext.resources
            .getString(R.string.instruction_manual_dialog_add_bookmark_message)
        val buttons = AlertDialogFragment.BUTTON_ID_CANCEL or AlertDialogFragment.BUTTON_ID_OK
        alert.show(supportFragmentManager, title, messages, buttons)
    }

    private fun onShareClicked(content: ProductContent, webLoadedUrl: String?) {
        val url = webLoadedUrl ?: content.getURL() ?: ""
        val alert = AlertDialogFragment()
        alert.setClickListener { sender, buttonIndex ->
            sender.dismiss()

            // Same item-bit decoding as the bookmark menu; the index picks the open, open-in-app
            // or send-URL branch of doShare in the order of titles.
            if ((buttonIndex and AlertDialogFragment.BUTTON_ID_ITEMS) != 0) {
                val itemIndex = (buttonIndex and AlertDialogFragment.BUTTON_ID_ITEMS.inv())
                doShare(content, url, itemIndex)
            }
        }
        val titles = arrayOf(
            applicationContext.resources
                .getString(R.string.instruction_manual_dialog_open_pdf_browser),
            applicationContext.resources
                .getString(R.string.instruction_manual_dialog_open_pdf_other_app),
            applicationContext.resources
                .getString(R.string.instruction_manual_dialog_send_url)
        )
        val title = applicationContext.resources
            .getString(R.string.instruction_manual_dialog_share)
        alert.show(supportFragmentManager, title, titles, AlertDialogFragment.BUTTON_ID_CANCEL)
    }

    /**
     * One row of either list; level is the outline depth, with 0 for top-level entries and for
     * every bookmark.
     */
    class PDFOutlineItem(var level: Int, var title: String, var pageNo: Int)

    /**
     * Flattened, indented outline of the open document; items is filled only by setDocument.
     */
    class PDFOutlineListAdapter(val context: Context) : BaseAdapter() {
        private var items = ArrayList<PDFOutlineItem>()
        private var leftMargin = 0
        private var rightMargin = 0

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(i: Int): Any {
            return items[i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * Top-level rows use 14dp text and 46dp height, and deeper rows 12dp and 36dp.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = items[position]
            val fontSize: Float
            val height: Int
            if (item.level == 0) {
                fontSize = FONT_SIZE_LEVEL_0
                height = ApplicationData.sharedInstance().pixelWithDp(46)
            } else {
                fontSize = FONT_SIZE_LEVEL_1
                height = ApplicationData.sharedInstance().pixelWithDp(36)
            }

            var view = convertView
            // On first inflation the title view's layout margins are remembered. They become the
            // base indent and right margin for every later row.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.productcontent_outline, null)
                val titleView = view.findViewById<View>(R.id.titleView) as TextView
                val layoutParams = titleView.layoutParams as RelativeLayout.LayoutParams
                leftMargin = layoutParams.leftMargin
                rightMargin = layoutParams.rightMargin
            }

            view!!.minimumHeight = height
            view.bottom = height

            val titleView = view.findViewById<View>(R.id.titleView) as TextView

            titleView.text = item.title

            // The indent grows by half the base margin per level, with integer division after the
            // multiply. Example: base 15 at level 1 gives 15 + 15/2 = 22, and at level 2 gives 15
            // + 30/2 = 30.
            val leftMargin = leftMargin + item.level * leftMargin / 2
            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height)
            layoutParams.setMargins(leftMargin, 0, rightMargin, 0)
            titleView.layoutParams = layoutParams
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)

            return view
        }

        /**
         * Appends the document's outline to items; the caller must call notifyDataSetChanged.
         */
        fun setDocument(doc: Document) {
            makeItemList(doc.GetOutlines(), 0)
        }

        /**
         * Depth-first walk: each node is added before its children, which get level + 1, and then
         * the loop moves to the next sibling.
         */
        private fun makeItemList(rootData: Document.Outline?, level: Int) {
            var data = rootData
            while (data != null) {
                val title = data.GetTitle()
                val pageNo = data.GetDest()
                val item = PDFOutlineItem(level, title, pageNo)
                items.add(item)

                val child = data.GetChild()
                if (child != null) {
                    makeItemList(child, level + 1)
                }

                data = data.GetNext()
            }
        }

        companion object {
            private val FONT_SIZE_LEVEL_0 = 14.0f
            private val FONT_SIZE_LEVEL_1 = 12.0f

            /**
             * Linear scan that expects items ordered by page. It returns the title of the last
             * entry whose page is not past pageNo, or an empty string. Example: entries on pages
             * 0, 3 and 7 with pageNo 5 give the title of the page-3 entry.
             */
            fun getTitleAtPageNo(pdfOutlineListAdapter: PDFOutlineListAdapter,
                                 pageNo:Int): String {
                var ret = ""
                val count = pdfOutlineListAdapter.items.size
                for (i in 0..(count - 1)) {
                    val display = pdfOutlineListAdapter.items.get(i)
                    if (display.pageNo > pageNo) {
                        break
                    }
                    ret = display.title
                }
                return ret
            }
        }
    }

    /**
     * Bookmark list for the left panel, rebuilt from a PDFBookmarkSet on every change.
     */
    class PDFBookmarkListAdapter(val context: Context) : BaseAdapter() {
        private var items = ArrayList<PDFOutlineItem>()

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(i: Int): Any {
            return items[i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        override fun getView(index: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.productcontent_outline, null)
            }

            val titleView = view!!.findViewById<TextView>(R.id.titleView)
            titleView?.text = items[index].title

            return view
        }

        /**
         * Replaces all rows from the set in its index order, so list positions equal bookmark
         * indices as doEdit expects.
         */
        fun setBookmarkSet(bookmarks: PDFBookmarkSet) {
            // PDFBookmarkSet => PDFOutlineItem
            items.clear()
            val itemCount = bookmarks.count()
            for (i in 0..(itemCount - 1)) {
                val itm = bookmarks.itemAtIndex(i)
                items.add(PDFOutlineItem(0, itm.title, itm.page))
            }
            notifyDataSetChanged()
        }
    }

    // 本文検索
    fun onSearchFinished(found: Boolean, content: ProductContent) {
        // The report is posted to the pull-up layout's queue so it runs on the UI thread. It is
        // sent only for PDFs with a non-empty query.
        if ((content.type == "pdf") && (searchText.length > 0)) {
            pullupLayout!!.post(Runnable() {
                val currentPageNo = pageNumber + 1
                // Only the first result of a query is reported, with the 1-based current page when
                // found or 0 when not.
                if (isFirstSearch) {
                    EventTracker.Event.ContentsPdfSearchFound(
                        content.contentID, productId,
                        if (found) currentPageNo else 0, searchText
                    ).send()
                    isFirstSearch = false
                }
            })
        }
    }

    /**
     * Called from the PDF view's page-changed callback. It is the only writer of pageNumber, and
     * it also shows the badge for five seconds.
     */
    fun showPageNo(pageno: Int) {
        val pageNoLayout = findViewById<View>(R.id.pageNoLayout) as RelativeLayout
        val pageNoLabel = findViewById<View>(R.id.pageNoLabel) as TextView

        pageNumber = pageno
        pageNoLabel.text =
            String.format("%d/%d", pageNumber + 1, totalPages)
        pageNoLayout.visibility = View.VISIBLE

        // Each page change cancels the pending hide and starts a fresh five-second countdown.
        if (pageNoLabelHideTimer != null) {
            pageNoLabelHideTimer!!.cancel()
        }
        pageNoLabelHideTimer = Timer()
        pageNoLabelHideTimer!!.schedule(object : TimerTask() {
            override fun run() {
                handler.post(Runnable{
                    // 5秒たったら消す
                    pageNoLayout.visibility = View.INVISIBLE
                    pageNoLabelHideTimer = null
                })
            }
        }, 5000)
    }

    /**
     * Opens the cached file. It returns UPDATED_PDF when the server copy is newer, the library's
     * error code when Open fails, or 0 after wiring the document into the view.
     */
    internal fun loadPdf(content: ProductContent, pdfPath: String, contentsView: PDFLayoutView): Int {
        val doc = Document()
        // The modification time is read before opening and serves as the local copy's date for the
        // staleness check.
        val lastModifed = File(pdfPath).lastModified()
        val localPdfDate = SafeDateTime(Date(lastModifed))
        val ret = doc.Open(pdfPath, "")
        val updatedAt = content.updatedAt
        // The updatedAt check only applies after a successful open; a content without updatedAt
        // never counts as stale.
        if ((ret == 0) && (updatedAt != null) && (updatedAt.after(localPdfDate))) {
            // コンテントの更新時刻の方がpdfの更新時刻より遅かったときは再ダウンロードする
            return UPDATED_PDF
        }
        if (ret != 0) {
            Log.e(TAG, "loadPdf ret=$ret")
            return ret
        }
        contentsView.PDFOpen(doc, object : ILayoutView.PDFLayoutListener {
            override fun OnPDFPageModified(pageno: Int) {}
            override fun OnPDFLongPressed(pageno: Int, x: Float, y: Float) {}
            override fun OnPDFPageDisplayed(canvas: Canvas, vpage: ILayoutView.IVPage) {}

            override fun OnPDFBlankTapped(pageno: Int) {}
            override fun OnPDFAnnotTapped(vpage: Int, annot: Page.Annotation) {}
            override fun OnPDFOpenURI(uri: String) {}
            override fun OnPDFOpenJS(js: String) {}
            override fun OnPDFOpenMovie(path: String) {}
            override fun OnPDFOpenSound(paras: IntArray, path: String) {}
            override fun OnPDFOpenAttachment(path: String) {}
            override fun OnPDFOpen3D(path: String) {}
            override fun OnPDFOpenRendition(path: String) {}
            override fun OnPDFSelectEnd(text: String) {}
            override fun OnPDFPageChanged(pageno: Int) {
                showPageNo(pageno)
            }

            override fun OnPDFZoomStart() {}
            override fun OnPDFZoomEnd() {}
            // Returning true consumes double taps.
            override fun OnPDFDoubleTapped(pagebo: Int, x: Float, y: Float): Boolean {
                return true
            }

            override fun OnPDFPageRendered(vpage: ILayoutView.IVPage) {

            }

            override fun OnPDFSearchFinished(found: Boolean) {
              onSearchFinished(found, content)
            }
        })
        // Page count and outline are filled only after the view owns the document; the outline
        // list is refreshed explicitly because setDocument does not notify.
        totalPages = doc.GetPageCount()
        outlineArrayAdapter.setDocument(doc)
        outlineArrayAdapter.notifyDataSetChanged()

        return ret
    }

    /**
     * Offers to report the dead link. Accepting sends a modification task, which closes the viewer
     * when it finishes; any other button closes it right away.
     */
    internal fun showDeadLinkAlert(contentId: Long) {
        val alert = AlertDialogFragment()
        alert.setClickListener{sender, buttonIndex ->
            sender.dismiss()
            if (buttonIndex == AlertDialogFragment.BUTTON_ID_OK) {
                createContentsModificationTask(contentId)
            } else {
                finish()
            }
        }
        alert.setAcceptButtonLabel(applicationContext.resources.getString(R.string.instruction_manual_dialog_pdf_report_send))
        val messages = applicationContext.resources
            .getString(R.string.instruction_manual_dialog_pdf_dead_link)
        val title = applicationContext.resources
            .getString(R.string.instruction_manual_dialog_title)
        val buttons = AlertDialogFragment.BUTTON_ID_CANCEL or AlertDialogFragment.BUTTON_ID_OK
        alert.show(supportFragmentManager, title, messages, buttons)
    }

    /**
     * Yes opens the support inquiry page prefilled with product, content and device details. With
     * either button the dialog is dismissed, the cache deleted and the viewer closed.
     */
    internal fun showInquiryPageAlert(content: ProductContent) {
        val url = content.getURL() ?: ""

        val alert = AlertDialogFragment()
        alert.setClickListener{ sender, buttonIndex ->
            if (buttonIndex == AlertDialogFragment.BUTTON_ID_YES) {
                val osVersion = Build.VERSION.RELEASE
                val deviceModel = Build.MODEL
                val userId = SettingData.sharedInstance().userId
                val contentName = content.name
                val contentsId = content.contentID
                val productId = productId
                val inquiryInfo = "下記コンテンツ情報に不具合があります。\n" +
                        "製品ID: $productId\n" +
                        "モデル名: $modelNumber\n" +
                        "メーカー名: $manufacturer\n" +
                        "コンテンツID: $contentsId\n" +
                        "コンテンツ名: $contentName\n" +
                        "アプリバージョン: 16.0.2024070801\n" +
                        "OSバージョン: Android $osVersion\n" +
                        "デバイスコード: $deviceModel\n" +
                        "リクエストコード: ${userId?.substring(4) ?: ""}"
                val inquiryURL = ApplicationData.sharedInstance().inquiryPageURL(inquiryInfo)
                startActivity(WebContentActivity.newIntent(
                    applicationContext, Uri.parse(inquiryURL!!),
                    applicationContext.resources.getString(R.string.settings_inquiry)))
            }
            sender.dismiss()
            deleteCache(content, url)
            finish()
        }
        alert.setAcceptButtonLabel(applicationContext.resources.getString(R.string.button_request_now))
        alert.setDeclineButtonLabel(applicationContext.resources.getString(R.string.button_close))
        val messages = applicationContext.resources
            .getString(R.string.instruction_manual_dialog_pdf_dead_link_for_support)
        val title = applicationContext.resources
            .getString(R.string.instruction_manual_dialog_title)
        val buttons = AlertDialogFragment.BUTTON_ID_YES or AlertDialogFragment.BUTTON_ID_NO
        alert.show(supportFragmentManager, title, messages, buttons)
    }

    /**
     * Untitled modal that only shows a sending caption while the report request runs.
     */
    class ProgressAlert : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = Dialog(requireContext())
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.fragment_progressalert)

            val captionTextView = dialog.findViewById<View>(R.id.captionTextView) as TextView
            captionTextView.text = context?.resources
                ?.getString(R.string.instruction_manual_dialog_pdf_report_sending)
            return dialog
        }
    }

    /**
     * Posts a contents_modification task for the given content id. The progress dialog stays up
     * until the response callback, which ignores the result, dismisses it and closes the viewer.
     */
    private fun createContentsModificationTask(content_id:Long){
        val par = NetworkManager.Payload()
        par.put("type", "contents_modification")
        par.put("content_id", content_id)

        val progressAlert = ProgressAlert()
        progressAlert.show(supportFragmentManager, null)

        NetworkManager.postRequestWithURL(ApplicationData.sharedInstance().apiTaskCreateURL(),
            par) { _ ->
            progressAlert.dismiss()
            finish()
        }
    }

    //  必要な時だけリストボタンのカラーを反転させる
    fun updateMode() {
        // While the panel is closed the lists and buttons are left as they are; they are set again
        // when the panel opens.
        if (!showLeftPanel) {
            return
        }

        val outlineListView = findViewById<View>(R.id.outlineListView) as ListView
        val bookmarkListView = findViewById<View>(R.id.bookmarkListView) as ListView
        val outlineButton = findViewById<View>(R.id.outlineButton) as ImageButton
        val bookmarkButton = findViewById<View>(R.id.bookmarkButton) as ImageButton

        // Only one list is visible at a time, and the button for the active list is tinted blue
        // while the other is white.
        outlineListView.visibility = if (outlineMode) View.VISIBLE else View.INVISIBLE
        bookmarkListView.visibility = if (outlineMode) View.INVISIBLE else View.VISIBLE
        val activeColor = Color.rgb(49, 173, 255)
        outlineButton.setColorFilter(if (outlineMode) activeColor else Color.WHITE)
        bookmarkButton.setColorFilter(if (outlineMode) Color.WHITE else activeColor)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The pull-up menu rebuilds its layout only for landscape or portrait changes.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            pullupLayout!!.reloadLayout()
        }
    }
}
