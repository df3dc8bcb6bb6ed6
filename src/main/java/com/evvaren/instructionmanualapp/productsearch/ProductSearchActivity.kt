/*
 * Runs a product search screen: it posts typed keywords to the product search API, lists the
 * matching products, and lets the user register ownership or show a product, either by keyword or
 * through a barcode reader. onCreate reads the launch extras and wires the EditText, the ListView
 * and the ListAdapter callbacks. Every text change goes through refineWithKeyword, which keeps at
 * most one search request in flight and re-sends the newest keyword when a reply arrives. Picking
 * a product leads through confirmRegistrationProduct and a ProductConfirmationFragment to the
 * ownership APIs, which end in a completion dialog or a finish with a result. Barcode reader
 * results come back through onActivityResult, and the companion's newIntent and getResult define
 * the extras used on the way in and out.
 */
package com.evvaren.instructionmanualapp.productsearch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.UrlHandler
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.common.BasicAuthWebViewClient
import com.evvaren.instructionmanualapp.common.ProductDetailsActivityLauncher
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.ProductDetailsContext
import com.evvaren.instructionmanualapp.model.ProductSearchResult
import com.evvaren.instructionmanualapp.productcontent.WebContentActivity
import com.evvaren.instructionmanualapp.util.EventTracker
import com.evvaren.instructionmanualapp.util.Log

class ProductSearchActivity : EventTracker.GATrackingAppCompatActivity() {

  /**
   * direct is set when the keyword came from a launch extra, and a nonzero productId marks a
   * requested product; either one lets setSearchResult auto-select a single hit. Data class
   * equality is what refineWithKeyword uses to tell whether the keyword changed while a request
   * was pending.
   */
  data class SearchKeyword(val keyword: String, val direct: Boolean = false, val productId: Long = 0)

  /**
   * Filled by getResult from the "ownership" and "status" extras; either is null when its extra is
   * missing.
   */
  class ActivityResult constructor(val ownershipId: Long?, val status: Ownership.Status?)

  /**
   * Newest keyword asked for, which can be newer than the one whose request is still pending.
   */
  private var searchText = SearchKeyword("")
  /**
   * True from the moment a search request is posted until its callback runs.
   */
  private var searching = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_productsearch)

    val intent = intent
    // Both `!!` reads throw when these extras are absent; newIntent always puts both keys.
    val status = Ownership.Status.from(intent.getStringExtra(EXTRA_DEFAULT_OWNERSHIP_STATUS)!!)
    val defaultKeyWord: String? = intent.getStringExtra(EXTRA_DEFAULT_SEARCH_KEYWORD)
    val linkageParams = intent.getStringExtra(EXTRA_LINKAGE_PARAMS)
    val searchAction = ProductSearchAction.getProductSearchAction(intent.getStringExtra(EXTRA_SEARCH_ACTION)!!)
    val janCode = intent.getStringExtra(EXTRA_JAN_CODE)
    // 0 means no specific product; the same value is sent as product_id and checked by the
    // adapter.
    val productId = intent.getLongExtra(EXTRA_PRODUCT_ID, 0)

    // direct is true whenever the extra exists, even if it is empty, because the test is for null
    // and not for blank.
    val initialKeywordText = SearchKeyword(defaultKeyWord ?: "", defaultKeyWord != null, productId)

    val listView = findViewById<ListView>(R.id.listView)
    // The callbacks capture the launch parameters. onRequest reads the searchText field at click
    // time, so the request form gets the current keyword rather than the initial one. The last,
    // positional lambda is showItem, used to scroll to a newly revealed row.
    listAdapter = ListAdapter(
      this, searchAction = searchAction,
      onRegister = { item, productIdSpecified ->
        confirmRegistrationProduct(item, searchAction, status, linkageParams, janCode, productIdSpecified)
      },
      onRequest = {
        openProductRegistrationRequest(searchText, status, linkageParams)
      }, onDetails =  {
        val title = applicationContext.resources.getString(R.string.product_search_supported_product)
        val uri = Uri.parse(ApplicationData.sharedInstance().supportedProductsURL())
        startActivity(WebContentActivity.newIntent(applicationContext, uri, title))
      }, onMenuClicked = { menu ->
        when(menu) {
          // Focusing the field also collapses the menu rows through the focus listener set below.
          Menu.KEYWORD -> {
            findViewById<EditText>(R.id.searchEditText).apply {
              requestFocus()
              (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, 0)
            }
          }

          Menu.JANCODE -> {
            launchJanCodeReader(searchAction, status, linkageParams)
          }
        }
      }, { position -> listView.smoothScrollToPosition(position) }
    )

    // The when is exhaustive over ProductSearchAction, so adding an action makes this a compile
    // error until a title is chosen.
    findViewById<TextView>(R.id.titleLabel).apply {
      text = when(searchAction) {
        ProductSearchAction.REGISTER_OWNERSHIP -> applicationContext.resources.getString(R.string.product_search_registration_title)
        ProductSearchAction.SHOW_PRODUCT -> applicationContext.resources.getString(R.string.product_search_show_title)
      }
    }

    findViewById<ImageButton>(R.id.backButton).setOnClickListener {
      onBackPressed()
    }

    // setText runs before the TextWatcher is added, so it starts no search; the explicit call
    // further down does, keeping the direct and productId flags.
    findViewById<EditText>(R.id.searchEditText).apply {
      setText(initialKeywordText.keyword)
      setSelection(length())
      // Once the field gains focus the adapter drops its menu rows, so an empty result then shows
      // the message row.
      onFocusChangeListener = object : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
          if (hasFocus) {
            listAdapter.closeMenu()
          }
        }
      }
      addTextChangedListener(object: TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        // Typed keywords always carry direct = false and productId = 0, so auto-selection can only
        // happen on the initial search.
        override fun afterTextChanged(s: Editable) {
          val sb = s as SpannableStringBuilder
          val keyword = sb.toString()
          refineWithKeyword(SearchKeyword(keyword), searchAction, status, linkageParams)
        }
      })
      // Focus is requested when a default keyword is given, or when there is none but a JAN code
      // is present, as after a barcode fallback; in both cases the menu is closed.
      if (defaultKeyWord.isNullOrEmpty()) {
        if (!janCode.isNullOrEmpty()) {
          requestFocus()
        }
      } else {
        requestFocus()
      }
    }

    listView.apply {
      adapter = listAdapter
      onItemClickListener = object : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
          listAdapter.itemClicked(position)
        }
      }
    }

    // Initial search; with no default keyword this searches for the empty string.
    refineWithKeyword(initialKeywordText, searchAction,  status, linkageParams)

    findViewById<ImageView>(R.id.start_barcode_search_image).apply {
      visibility = View.VISIBLE

    }.setOnClickListener {
      launchJanCodeReader(searchAction, status, linkageParams)
    }
  }

  override fun onBackPressed() {
    finish()
  }

  /**
   * Example: the user types "a", "ab", "abc" quickly. "a" is posted; "ab" and "abc" only overwrite
   * searchText and return. When the "a" reply arrives, its list is shown, and since "abc" differs,
   * "abc" is posted, while "ab" is never sent.
   */
  private fun refineWithKeyword(keyword: SearchKeyword, searchAction: ProductSearchAction, status: Ownership.Status, linkageParams: String?) {
    searchText = keyword
    if (searching) {
      return
    }

    searching = true
    val p = NetworkManager.Payload()
    p.put("keyword", keyword.keyword)
    p.put("product_id", keyword.productId)
    p.put("search_action", searchAction.value)

    NetworkManager.postRequestWithURL(ApplicationData.sharedInstance().apiProductSearchURL(), p) { response ->
      if (response.ok()) {
        // A successful reply with no JSON leaves the list unchanged, but the flag below is still
        // reset.
        response.getResultAsJson()?.let { result ->
          listAdapter.setSearchResult(ProductSearchResult(result), keyword)
        }
      } else {
        // On failure, the no-connection text is passed to ProductSearchResult and shown for this
        // keyword.
        listAdapter.setSearchResult(ProductSearchResult(getString(R.string.product_search_no_connection)), keyword)
      }

      // Reset before the check below, otherwise the follow-up call would return at the searching
      // guard.
      searching = false

      // Compares all three fields, so a keyword that differs only in direct or productId is also
      // re-searched.
      if (keyword != searchText) {
        refineWithKeyword(searchText, searchAction, status, linkageParams)
      }
    }
  }

  /**
   * Reached from a tapped or auto-selected row (with the launch janCode) and from a barcode hit
   * (janCode left null). Depending on the action and the product's incomplete flag, it leads to
   * ownership creation, task creation or showing the product.
   */
  private fun confirmRegistrationProduct(
    item: SafeJSONObject,
    searchAction: ProductSearchAction,
    status: Ownership.Status,
    linkageParams: String?,
    janCode: String? = null,
    productIdSpecified: Boolean = false
  ) {
    // A missing id reads as 0 and a missing incomplete flag as false.
    val productId: Long = item.getLongOrZero("id")
    val incomplete: Boolean = item.getBooleanOrFalse("incomplete")

    val fragment = ProductConfirmationFragment()

    // A product requested by id under SHOW_PRODUCT skips the dialog; the fragment built above then
    // goes unused.
    if (searchAction == ProductSearchAction.SHOW_PRODUCT && productIdSpecified) {
      EventTracker.Event.ProductsSearchAndShowProduct(productId).send()
      showProductWithProductId(productId, linkageParams)
      return
    } else {
      fragment.setClickListener(object : ProductConfirmationFragment.OnClickListener {
        override fun onOkClick(sender: ProductConfirmationFragment) {
          // The line chosen in the dialog travels on to the ownership or task API.
          val line = sender.getLine()
          if (status == Ownership.Status.NotOwned) {
            EventTracker.Event.ProductsSearchAndAddProductToWishlist(productId).send()
          } else {
            EventTracker.Event.ProductsSearchAndRegisterProduct(productId).send()
          }
          // Incomplete products always go through task creation, whatever the search action.
          if (incomplete) {
            registerOwnershipWithIncompleteProduct(productId, searchAction, status, line, linkageParams) { fragment.dismiss() }
          } else {
            if (searchAction == ProductSearchAction.REGISTER_OWNERSHIP) {
              registerOwnershipWithProduct(productId, searchAction, status, line, linkageParams) { fragment.dismiss() }
              // Sent right after the ownership request starts, without waiting for its result,
              // pairing the scanned JAN code with the product chosen by keyword.
              if (janCode != null) {
                saveUnRecodedJanCodeWithProductSearched(janCode, productId)
              }
            } else if (searchAction == ProductSearchAction.SHOW_PRODUCT) {
              showProductWithProductId(productId, linkageParams) { fragment.dismiss() }
            }
          }
        }

        // キャンセルの時はダイアログを閉じるだけ
        override fun onCancelClick(sender: ProductConfirmationFragment) {
          fragment.dismiss()
        }
      })
    }

    // The fill-request message and image come from the adapter's latest search result, not from
    // the tapped item.
    fragment.show(
      supportFragmentManager, productId, ProductConfirmationFragment.BUTTON_TYPE_OK,
      when (searchAction) {
        ProductSearchAction.REGISTER_OWNERSHIP -> resources.getString(R.string.productconfimation_title)
        ProductSearchAction.SHOW_PRODUCT -> resources.getString(R.string.show_product_confirmation_dialog)
      },
      incomplete, listAdapter.fillRequestMessage(), listAdapter.fillRequestImage(),
      when (searchAction) {
        ProductSearchAction.REGISTER_OWNERSHIP -> ProductConfirmationFragment.ProductConfirmationContext.REGISTER_FROM_SEARCH
        ProductSearchAction.SHOW_PRODUCT -> ProductConfirmationFragment.ProductConfirmationContext.SHOW_PRODUCT
      }
    )
  }

  /**
   * Packs the ownership JSON and status value under the keys that getResult reads.
   */
  private fun createResult(ownership: Ownership): Intent {
    return Intent().apply {
      putExtra("ownership", SafeJSONObject.Builder(ownership.json).toString())
      putExtra("status", ownership.status.value)
    }
  }

  /**
   * Creates a not-owned ownership, then opens its details, sets RESULT_OK and finishes. onComplete
   * (dismissing the dialog) runs first on both paths; on error only an alert is shown and the
   * screen stays open.
   */
  internal fun showProductWithProductId(productId: Long, linkageParams: String?, onComplete: (() -> Unit)? = null) {
    APICommunicator.createOwnership(productId, Ownership.OWNERSHIP_STATUS_NOT_OWNED, linkageParams = linkageParams) { err, ownership ->
      onComplete?.invoke()
      err?.let {
        AlertDialogFragment().showMessageWithCloseButton(this, err.message)
      } ?: ownership?.let {
        ProductDetailsActivityLauncher(this).openWithIds(
          productId = ownership.productId,
          ownershipId = ownership.ownershipId,
          articleId = 0,
          productDetailsContext = ProductDetailsContext.ShowProduct
        )
        setResult(Activity.RESULT_OK, createResult(ownership))
        finish()
      }
    }
  }

  /**
   * Creates an ownership with the chosen status and line. Success stores the result and hands over
   * to inquiryNextProcess; an error only shows an alert.
   */
  internal fun registerOwnershipWithProduct(
    productId: Long,
    searchAction: ProductSearchAction,
    status: Ownership.Status,
    line: String?,
    linkageParams: String?,
    onComplete: (() -> Unit)? = null
  ) {
    APICommunicator.createOwnership(productId, status, line, linkageParams) { error, ownership ->
      onComplete?.invoke()
      error?.let {
        AlertDialogFragment().showMessageWithCloseButton(this, it.message)
      } ?: ownership?.let {
        // The result is set now, so it is delivered when a later finish closes the screen.
        setResult(Activity.RESULT_OK, createResult(ownership))
        inquiryNextProcess(searchAction, status)
      }
    }
  }

  /**
   * Posts an ownership_registration task instead of creating the ownership directly. A failed
   * response only dismisses the dialog, with no message.
   */
  internal fun registerOwnershipWithIncompleteProduct(
    productId: Long,
    searchAction: ProductSearchAction,
    status: Ownership.Status,
    line: String?,
    linkageParams: String?,
    onComplete: (() -> Unit)? = null
  ) {
    SafeJSONObject.Builder().let { builder ->
      builder.put("product_id", productId)
      builder.put("incomplete", true)
      builder.put("status", status.value)
      NetworkManager.Payload().let { payload ->
        payload.put("type", "ownership_registration")
        payload.put("parameters", builder.build())
        // Blank or null linkage parameters are left out of the payload.
        if (!linkageParams.isNullOrBlank()) {
          payload.put("linkage_params", linkageParams)
        }
        if (line != null) {
          payload.put("line", line)
        }
        NetworkManager.postRequestWithURL(ApplicationData.sharedInstance().apiTaskCreateURL(), payload) { response ->
          onComplete?.invoke()
          if (response.ok()) {
            inquiryNextProcess(searchAction, status)
          }
        }
      }
    }
  }

  /**
   * Fire-and-forget: the response callback is empty.
   */
  internal fun saveUnRecodedJanCodeWithProductSearched(janCode: String, productId: Long) {
    NetworkManager.Payload().let { payload ->
      payload.put("product_id", productId)
      payload.put("jan_code", janCode)
      NetworkManager.postRequestWithURL(ApplicationData.sharedInstance().apiSaveUnknownJanCodeWithProductURL(), payload) { }
    }
  }

  /**
   * Opens the web request form with the current keyword; a RESULT_OK from that form finishes this
   * screen in onActivityResult. The tracked event depends on whether the status is NotOwned.
   */
  private fun openProductRegistrationRequest(keyword: SearchKeyword, status: Ownership.Status, linkageParams: String?) {
    val url = ApplicationData.sharedInstance().webProductRegistrationTaskCreateUrl(keyword.keyword, status, linkageParams)
    val uri = Uri.parse(url)
    startActivityForResult(WebContentActivity.newIntentForWebInterface(applicationContext, uri), REQCODE_PRODUCT_REGISTRATION_REQUEST)
    if (status == Ownership.Status.NotOwned) {
      EventTracker.Event.ProductsRequestWished(keyword.keyword).send()
    } else {
      EventTracker.Event.ProductsRequestOwnership(keyword.keyword).send()
    }
  }

  /**
   * Registration ends in a completion dialog; showing a product simply closes the screen.
   */
  internal fun inquiryNextProcess(searchAction: ProductSearchAction, status: Ownership.Status) {
    when (searchAction) {
      ProductSearchAction.REGISTER_OWNERSHIP -> showCompletionDialog(status)
      ProductSearchAction.SHOW_PRODUCT -> finish()
    }
  }

  /**
   * Every button closes the screen. YES opens a fresh search; any other button opens profile
   * editing unless the setting skips it. With the OK-only dialog, buttonId is never YES, so only
   * the profile path applies.
   */
  private fun showCompletionDialog(status: Ownership.Status) {
    val fragment = AlertDialogFragment()
    fragment.setClickListener { alert, buttonId ->
      alert.dismiss()
      if (buttonId == AlertDialogFragment.BUTTON_ID_YES) {
        relaunchSearchActivity(status)
      } else if (!SettingData.sharedInstance().skipUserProfileEdit()) {
        registerUserProfile()
      }
      finish()
    }

    // The setting chooses a YES/NO "continue registering" prompt or a plain OK message.
    if (SettingData.sharedInstance().productRegistrationContinueRegistration) {
      fragment.show(
        supportFragmentManager, getString(R.string.product_search_ownership_created_dialog_title),
        getString(R.string.product_search_ownership_created_dialog_continue_message),
        AlertDialogFragment.BUTTON_ID_YES or AlertDialogFragment.BUTTON_ID_NO)
    } else {
      fragment.show(
        supportFragmentManager, getString(R.string.product_search_ownership_created_dialog_title),
        getString(R.string.product_search_ownership_created_dialog_message), AlertDialogFragment.BUTTON_ID_OK)
    }
  }

  private fun relaunchSearchActivity(status: Ownership.Status) {
    // The new screen always registers ownership and gets no keyword or linkage parameters.
    startActivity(newIntent(this, status, searchAction = ProductSearchAction.REGISTER_OWNERSHIP))
  }

  private fun registerUserProfile() {
    //プロフィールの登録
    startActivity(UserProfileEditActivity.newIntent(this, true))
  }

  private fun launchJanCodeReader(searchAction: ProductSearchAction, status: Ownership.Status, linkageParams: String?) {
    startActivityForResult(JanCodeReaderActivity.newIntent(this, searchAction, status, linkageParams), REQCODE_JANCODE_READER)
  }

  /**
   * Restarts this screen with the unfound JAN code. The new instance searches with an empty
   * keyword and focuses the field, and a product registered there sends the JAN code along.
   */
  private fun fallbackToKeywordSearch(janCode: String?, searchAction: ProductSearchAction, status: Ownership.Status, linkageParams: String?) {
    startActivity(newIntent(this, status, searchAction, linkageParams = linkageParams, janCode = janCode))
    finish()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Canceled results from either child are ignored.
    if (resultCode == Activity.RESULT_OK) {
      when (requestCode) {
        REQCODE_PRODUCT_REGISTRATION_REQUEST -> {
          finish()
        }
        REQCODE_JANCODE_READER -> {
          data?.let {
            // Found uses the defaults for janCode and productIdSpecified, so it always shows the
            // confirmation dialog; NotFound falls back to keyword search.
            when (val activityResult = JanCodeReaderActivity.getResult(it)) {
              is JanCodeReaderActivity.ActivityResult.Found -> {
                confirmRegistrationProduct(activityResult.productJson, activityResult.searchAction, activityResult.status, activityResult.linkageParams)
              }

              is JanCodeReaderActivity.ActivityResult.NotFound -> {
                fallbackToKeywordSearch(activityResult.janCode, activityResult.searchAction, activityResult.status, activityResult.linkageParams)
              }
            }
          }
        }
      }
    }
  }

  /**
   * Assigned in onCreate before any view or network callback can use it.
   */
  private lateinit var listAdapter: ListAdapter

  /**
   * Maps list positions onto row kinds: menu rows while empty with the menu open, a message row
   * while empty otherwise, and product rows followed by a message row and an optional request row
   * once results exist.
   */
  private class ListAdapter(
    private val context: FragmentActivity,
    val searchAction: ProductSearchAction,
    val onRegister: (item: SafeJSONObject, productIdSpecified: Boolean) -> Unit,
    val onRequest: () -> Unit,
    val onDetails: () -> Unit,
    val onMenuClicked: (menu: Menu) -> Unit,
    val showItem: (position: Int) -> Unit,
  ) : BaseAdapter() {
    private var result: ProductSearchResult? = null
    private var moreItems: Boolean = false
    /**
     * Becomes true only after the message row is tapped, and is cleared by each new result.
     */
    private var requestAllowed: Boolean = false
    private var noSearchText: Boolean = true
    /**
     * Starts true; nothing shown here sets it back after closeMenu clears it.
     */
    private var showMenu: Boolean = true

    /**
     * Replaces the result, hides the request row again and notes whether the keyword was blank for
     * the empty-state message.
     */
    fun setSearchResult(value: ProductSearchResult, searchText: SearchKeyword) {
      result = value

      moreItems = value.moreItems
      requestAllowed = false
      noSearchText = searchText.keyword.isBlank()

      // Example: launched with productId 123 and one product returned, onRegister(item, true)
      // runs, so SHOW_PRODUCT opens it directly; with two products returned nothing is
      // auto-selected.
      if (searchText.direct || searchText.productId != (0L).toLong()) {
        if (productsLength() == 1) {
          result?.products?.getJSONObject(0)?.let { onRegister(it, (searchText.productId != (0L).toLong()) )}
        }
      }

      notifyDataSetChanged()
    }

    fun closeMenu() {
      if (showMenu) {
        showMenu = false
        notifyDataSetChanged()
      }
    }

    fun itemClicked(position: Int) = when (viewType(position)) {
      ViewType.REGISTER -> getItem(position)?.let { onRegister(it, false) }
      ViewType.REQUEST -> onRequest()
      ViewType.FOUND -> showRequestView(position)
      // Menu rows sit at their enum ordinals, so position 0 is KEYWORD and 1 is JANCODE.
      ViewType.MENU -> onMenuClicked(Menu.values()[position])
      else -> { }
    }

    /**
     * Reveals the request row just below the tapped message row and scrolls to it, but only if the
     * result supports requests.
     */
    fun showRequestView(position: Int) {
      result?.let { result ->
        if (result.supportsRequest) {
          requestAllowed = true
          notifyDataSetChanged()
          showItem(position + 1)
        }
      }
    }

    fun fillRequestMessage(): String? {
      return result?.fillRequestMessage;
    }

    fun fillRequestImage(): String? {
      return result?.fillRequestImage;
    }

    private fun productsLength(): Int {
      return result?.products?.length() ?: 0
    }

    private fun empty(): Boolean {
      return productsLength() == 0
    }

    /**
     * Examples: empty with the menu open gives 2 rows; empty without it gives 1 message row; 3
     * products with a non-blank message and the request row revealed gives 5.
     */
    override fun getCount(): Int {
      return if (empty()) {
        if (showMenu) {
          Menu.values().size
        } else  { 1 }
      } else {
        productsLength() + (if (result?.message.isNullOrBlank()) 0 else 1) + (if (result?.supportsRequest == true && requestAllowed) 1 else 0)
      }
    }

    enum class ViewType {
      NO_SEARCH_TEXT,
      NOT_FOUND,
      REGISTER,
      FOUND,
      REQUEST,
      MENU,
    }

    /**
     * With 3 products, positions 0–2 are REGISTER, 3 is FOUND and 4 is REQUEST. An empty result
     * yields MENU for every position while the menu is shown.
     */
    private fun viewType(position: Int): ViewType {
      return if (empty()) {
        when {
          showMenu -> ViewType.MENU
          noSearchText -> ViewType.NO_SEARCH_TEXT
          else -> ViewType.NOT_FOUND
        }
      } else {
        if (position < productsLength()) {
          ViewType.REGISTER
        } else if (position == productsLength()) {
          ViewType.FOUND
        } else {
          ViewType.REQUEST
        }
      }
    }

    /**
     * Each kind has its own ordinal, so a recycled convertView always comes from a row of the same
     * kind.
     */
    override fun getViewTypeCount(): Int {
      return ViewType.values().size
    }

    override fun getItemViewType(position: Int): Int {
      return viewType(position).ordinal
    }

    /**
     * Null for message, request and menu positions, and when the JSON entry cannot be read.
     */
    override fun getItem(position: Int): SafeJSONObject? {
      return result?.products?.let {
        if (position < productsLength()) {
          try {
            it.getJSONObject(position)
          } catch (e: Exception) {
            Log.e(TAG, "getItem $e")
            null
          }
        } else {
          null
        }
      }
    }

    override fun getItemId(position: Int): Long {
      return position.toLong()
    }

    /**
     * The FOUND row's tap runs itemClicked, which reveals the request row; the empty-state
     * messages ignore taps.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      return when (viewType(position)) {
        ViewType.REGISTER -> viewForRegister(convertView, position)
        ViewType.REQUEST -> viewForRequest(convertView)
        ViewType.FOUND -> viewForMessage(convertView) { itemClicked(position) }
        ViewType.NO_SEARCH_TEXT, ViewType.NOT_FOUND -> viewForMessage(convertView) {  }
        ViewType.MENU -> viewForMenu(convertView, position)
      }
    }

    private fun viewForMenu(convertView: View?, position: Int): View {
      val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.productsearch_method_item, null)

      val menu = Menu.values()[position]
      val (icon, message) = when(menu) {
        Menu.JANCODE -> {
          Pair(R.drawable.barcode_icon , when(searchAction) {
            ProductSearchAction.REGISTER_OWNERSHIP -> R.string.product_search_register_ownership_by_barcode
            ProductSearchAction.SHOW_PRODUCT -> R.string.product_search_show_product_by_barcode
          })
        }

        Menu.KEYWORD -> {
          Pair(R.drawable.keyword_search_icon, when(searchAction) {
            ProductSearchAction.REGISTER_OWNERSHIP -> R.string.product_search_register_ownership_by_keyword
            ProductSearchAction.SHOW_PRODUCT -> R.string.product_search_show_product_by_keyword
          })

        }
      }

      view.findViewById<ImageView>(R.id.image_view).setImageResource(icon)
      view.findViewById<TextView>(R.id.text_view).text = context.resources.getString(message)

      return view
    }

    /**
     * Reused for the FOUND row and both empty states: it loads the result's guide image and
     * renders its message as HTML. Links with the product_registration scheme start the request
     * form.
     */
    private fun viewForMessage(convertView: View?, onClick: () -> Unit): View {
      val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.productsearch_notfound, null)

      val imageUrl = result?.imageUrl
      val message = result?.message ?: ""

      view.findViewById<ImageView>(R.id.guideImage).let { imageView ->
        CacheManager.loadImage(imageView, imageUrl, null, null)
      }

      view.findViewById<WebView>(R.id.messageView).let { webView ->
        webView.settings.setDefaultFontSize(12)
        webView.settings.setDefaultFixedFontSize(12)

        // The server root base URL lets relative links and images in the message resolve.
        webView.loadDataWithBaseURL(ApplicationData.serverRootURL(), message, "text/html; charset=utf-8", "utf-8", "")
        webView.setBackgroundColor(Color.TRANSPARENT)

        webView.webViewClient = object : BasicAuthWebViewClient() {
          private val urlHandler = UrlHandler(this@ListAdapter.context) { scheme: String? ->
            when (scheme) {
              // 物品未登録の場合
              "product_registration" -> {
                onRequest()
                true
              }

              else -> {
                // ほかのスキームの場合はそのまま次の処理へ
                false
              }
            }
          }

          override fun shouldOverrideUrlLoading(view: WebView, urlStr: String): Boolean {
            val url = Uri.parse(urlStr)
            return urlHandler.hookTorisetsuUrl(url)
          }

          override fun shouldOverrideUrlLoading(view:WebView, request:WebResourceRequest) : Boolean {
            val url = request.url
            return urlHandler.hookTorisetsuUrl(url)
          }
        }

        // Returning false lets the WebView still scroll and follow links; the click is posted 100
        // ms after ACTION_UP so it fires after the WebView handles the touch.
        webView.setOnTouchListener { v: View, event: MotionEvent ->
          if(event.action == MotionEvent.ACTION_UP) {
            v.postDelayed({
              v.performClick()
              onClick()
            }, 100)
          }
          false
        }
      }

      return view
    }

    /**
     * The icon marks incomplete products, and the label shows the name before the model number
     * when a name is present.
     */
    private fun viewForRegister(convertView: View?, position: Int): View {
      val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.productsearch_modelnumber, null)
      val item = result?.products?.getJSONObject(position)

      val name = item?.getStringOrBlank("name") ?: ""
      val modelNumber = item?.getStringOrBlank("model_number") ?: ""
      val incomplete = item?.getBooleanOrFalse("incomplete") ?: false

      view.findViewById<ImageView>(R.id.incompleteIconView).apply {
        setImageResource(if (incomplete) R.drawable.request else R.drawable.addto)
      }

      view.findViewById<TextView>(R.id.modelNumber).apply {
        text = if (name != "") {
          name + " " + modelNumber
        } else {
          modelNumber
        }
      }

      // Even rows are white and odd rows light blue, giving striped rows.
      view.setBackgroundColor(if (position % 2 == 0) Color.WHITE else Color.rgb(0xe8, 0xf3, 0xf6))

      return view
    }

    /**
     * A static layout; taps reach onRequest through itemClicked.
     */
    private fun viewForRequest(convertView: View?): View {
      val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.productsearch_regist, null)
      return view
    }
  }

  /**
   * The order sets the menu rows' positions in the adapter.
   */
  enum class Menu {
    KEYWORD,
    JANCODE,
  }

  companion object {
    /**
     * These match the request codes tested in onActivityResult.
     */
    private const val REQCODE_PRODUCT_REGISTRATION_REQUEST = 1
    private const val REQCODE_JANCODE_READER = 2

    private const val EXTRA_DEFAULT_OWNERSHIP_STATUS = "defaultOwnershipStatus"
    private const val EXTRA_DEFAULT_SEARCH_KEYWORD = "defaultSearchKeyWord"
    private const val EXTRA_LINKAGE_PARAMS = "linkageParams"
    private const val EXTRA_SEARCH_ACTION = "searchAction"
    private const val EXTRA_JAN_CODE = "janCode"
    private const val EXTRA_PRODUCT_ID = "productId"

    const val TAG = "ProductSearchAct"

    /**
     * Status and action are always written. The other extras are written even when null, and
     * onCreate treats null as absent.
     */
    fun newIntent(context: Context, status: Ownership.Status,
                  searchAction: ProductSearchAction, defaultKeyword: String? = null, linkageParams: String? = null,
                  janCode: String? = null, productId: Long = (0).toLong(),) :Intent {
      return Intent(context, ProductSearchActivity::class.java).apply {
        putExtra(EXTRA_DEFAULT_OWNERSHIP_STATUS, status.value)
        putExtra(EXTRA_SEARCH_ACTION, searchAction.value)
        putExtra(EXTRA_DEFAULT_SEARCH_KEYWORD, defaultKeyword)
        putExtra(EXTRA_LINKAGE_PARAMS, linkageParams)
        putExtra(EXTRA_JAN_CODE, janCode)
        putExtra(EXTRA_PRODUCT_ID, productId)
      }
    }

    /**
     * Reads back what createResult wrote; a missing extra gives a null field instead of an
     * exception.
     */
    fun getResult(intent: Intent): ActivityResult {
      val ownership = intent.getStringExtra("ownership")?.let {
        Ownership(SafeJSONObject(it))
      }

      val status = intent.getStringExtra("status")?.let {
        Ownership.Status.from(it)
      }

      return ActivityResult(ownershipId = ownership?.ownershipId, status = status)
    }
  }
}
