/*
 * Shows a product's name, model number and image in a dialog with OK and cancel buttons, and in
 * register contexts a picker for a line value. A caller picks one of the two show overloads and
 * usually calls setClickListener. onCreateDialog then reads the fields they set. When only an ID
 * is given, the details are fetched through NetworkManager and parsed into Contents before
 * showProductDetails fills the views. A failed fetch shows an error text in their place. Button
 * taps are passed to the OnClickListener, and a line chosen in ValueInputActivity comes back
 * through onActivityResult and is added to OwnershipDataSet.
 */
package com.evvaren.instructionmanualapp.productsearch

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.GenreIconView
import com.evvaren.instructionmanualapp.common.ValueInputActivity
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.model.Contents
import com.evvaren.instructionmanualapp.model.Product
import com.evvaren.instructionmanualapp.model.ProductDetailsContext

/**
 * 商品確認フラグメント.
 *
 * 製品選択後に「この製品を登録しますか?」「取扱説明書作成依頼」などを表示する.
 */
class ProductConfirmationFragment : DialogFragment() {
    /**
     * -1 matches neither button type, so the OK and cancel buttons keep the labels from the
     * layout.
     */
    private var _buttonType = -1
    private var _titleText: String? = null
    private var _titleTextView: TextView? = null
    private var mTextView: TextView? = null
    private var _productImageView: ImageView? = null
    private var _loadingProgressView: ProgressBar? = null
    private var _nameTextView: TextView? = null
    private var _modelTextView: TextView? = null
    private var mGenreIconView: GenreIconView? = null
    /**
     * Stays null while the dialog is shown by ID until the details request succeeds.
     */
    private var _product: Product? = null
    /**
     * When true, showProductDetails shows the task request message and image instead of the
     * product's own image.
     */
    private var mIncomplete = false
    private var mTaskRequestMessage: String? = null
    private var mTaskRequestImageUrl: String? = null
    private var mTaskRequestTextView: TextView? = null
    /**
     * Set by both show overloads and restored from saved state; the details URL is built from it.
     */
    var productID: Long = 0
        private set
    /**
     * ラインの値.
     */
    internal var line: String = ""

    /**
     * ライン選択値を返す.
     * @return ライン入力値.
     */
    fun getLine(): String {
        // Empty until onActivityResult stores a value chosen in the line input screen.
        return line
    }

    /**
     * Only onCloseClick has a default, which dismisses the dialog; the fragment itself never
     * dismisses on OK or cancel, so implementations must.
     */
    interface OnClickListener {
        fun onCloseClick(sender: ProductConfirmationFragment) {
            sender.dismiss()
        }
        fun onOkClick(sender: ProductConfirmationFragment)
        fun onCancelClick(sender: ProductConfirmationFragment)
    }

    /**
     * 商品確認用のコンテキスト.
     */
    enum class ProductConfirmationContext {
        /**
         * Only the two REGISTER contexts offer the line picker; the SHOW contexts skip it.
         */
        REGISTER_FROM_SEARCH,
        REGISTER_FROM_SELECTION,
        SHOW_FROM_OWNERSHIP_CANDIDATE,
        SHOW_PRODUCT,
    }
    /**
     * 商品確認フラグメントのコンテキスト.
     */
    private lateinit var showContext: ProductConfirmationContext
    /**
     * While null, taps on close, cancel and OK do nothing.
     */
    private var mOnClickListener: OnClickListener? = null
    /**
     * Snapshot of OwnershipDataSet's lines; the picker is only made visible when this is non-null
     * and non-empty.
     */
    private var mLines: List<String>? = null

    companion object {
        private const val TAG = "ProductConfirmationFrg"
        /**
         * ボタンの型.閉じる1つ(情報表示の場合のみ).
         */
        val BUTTON_TYPE_OK = 0
        /**
         * ボタンの型.はい & いいえ
         */
        val BUTTON_TYPE_YES = 1

        /**
         * ライン入力時のリクエストコード.
         */
        internal val REQCODE_VALUE_INPUT_LINE = 1
    }

    /**
     * 商品確認画面を表示する.
     * @param aManager FragmentManager.
     * @param aProduct 商品情報.
     * @param buttonType ボタンのタイプ.
     * @param title タイトル.
     * @param aProductConfirmContext 商品確認のコンテキスト.
     */
    fun show(
        aManager: FragmentManager,
        aProduct: Product,
        buttonType: Int,
        title: String,
        aProductConfirmContext: ProductConfirmationContext) {

        // All fields are set before show, because onCreateDialog reads them when the dialog is
        // built.
        _buttonType = buttonType
        _titleText = title
        Bundle()
        // With the product already known, onCreateDialog displays it at once and sends no request.
        _product = aProduct
        productID = aProduct.productID
        // showContext is lateinit, so it must be set before onCreateDialog or onSaveInstanceState
        // runs, or Kotlin throws on access.
        showContext = aProductConfirmContext

        try {
            // If the FragmentManager refuses the transaction with IllegalStateException, the trace
            // is printed and no dialog appears.
            show(aManager, null)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * 商品確認画面を表示する.
     * @param aManager FragmentManager.
     * @param aProductId 商品ID.
     * @param buttonType ボタンのタイプ.
     * @param title タイトル.
     * @param incomplete 詳細情報が不十分かどうか.
     * @param taskRequestMessage タスク依頼メッセージ.
     * @param taskRequestImageUrl タスク依頼画像URL.
     * @param aProductConfirmContext 商品確認のコンテキスト.
     */
    fun show(
        aManager: FragmentManager,
        aProductId: Long, // ID Based
        buttonType: Int,
        title: String,
        incomplete: Boolean,
        taskRequestMessage: String?,
        taskRequestImageUrl: String?,
        aProductConfirmContext: ProductConfirmationContext) {

        _buttonType = buttonType
        _titleText = title
        // Clearing the product makes onCreateDialog fetch the details for aProductId.
        _product = null
        productID = aProductId

        // Only this overload sets the incomplete flag and task request data; the other overload
        // leaves them as they were.
        mIncomplete = incomplete
        this.mTaskRequestMessage = taskRequestMessage
        mTaskRequestImageUrl = taskRequestImageUrl
        showContext = aProductConfirmContext
        try {
            show(aManager, null)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * 画面クリックのリスナーを設定.
     * @param aListener リスナー.
     */
    fun setClickListener(aListener: OnClickListener) {
        mOnClickListener = aListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = Dialog(requireContext())

        // On recreation the product itself is not in the bundle, so _product is null and the
        // details are fetched again by ID.
        savedInstanceState?.let {
            // Falls back to the current value if the key is missing.
            _buttonType = it.getInt("buttonType", _buttonType)
            _titleText = it.getString("titleText")
            productID = it.getLong("productID")
            mIncomplete = it.getBoolean("incomplete")
            mTaskRequestMessage = it.getString("taskRequestMessage")
            mTaskRequestImageUrl = it.getString("taskRequestImageUrl")
            // The context is stored by enum name and turned back into a constant with valueOf.
            it.getString("showContext")?.let { n -> showContext = ProductConfirmationContext.valueOf(n) }
        }

        dialog.window?.let {
            // Android requires requestFeature before setContentView, so this block must stay above
            // it.
            it.requestFeature(Window.FEATURE_NO_TITLE)
            // A transparent window background leaves only the layout's own drawing visible.
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.setContentView(R.layout.fragment_productconfirmation)

        mTextView = dialog.findViewById(R.id.line_select_textview) as TextView?
        mLines = OwnershipDataSet.dataSet().currentLines()

        _titleTextView = dialog.findViewById(R.id.titleTextView) as TextView
        mTaskRequestTextView =
            dialog.findViewById(R.id.taskRequestTextView) as TextView
        _productImageView = dialog.findViewById(R.id.productImageView) as ImageView
        _nameTextView = dialog.findViewById(R.id.nameTextView) as TextView
        _modelTextView = dialog.findViewById(R.id.modelTextView) as TextView
        _loadingProgressView = dialog.findViewById(R.id.loadingProgressView) as ProgressBar
        mGenreIconView    = dialog.findViewById(R.id.genreIconView) as GenreIconView

        // タイトルセット
        _titleText?.let {
            // Without a title the layout's default text stays.
            _titleTextView!!.text = it
        }

        val closeButton: ImageButton = dialog.findViewById(R.id.closeButton) as ImageButton
        closeButton.setOnClickListener {
            // Goes through the listener, whose default onCloseClick dismisses; without a listener
            // nothing happens.
            mOnClickListener?.onCloseClick(this)
        }
        val cancelButton: Button = dialog.findViewById(R.id.cancelButton) as Button
        cancelButton.setOnClickListener {
            mOnClickListener?.onCancelClick(this)
        }

        val okButton: Button = dialog.findViewById(R.id.okButton) as Button
        okButton.setOnClickListener {
            // Only when a listener exists, the dialog is made non-cancelable and all three buttons
            // are disabled before onOkClick. A second tap then cannot call it twice. Nothing here
            // enables them again.
            mOnClickListener?.let { it2->
                dialog.setCancelable(false)
                okButton.setEnabled(false)
                cancelButton.setEnabled(false)
                closeButton.setEnabled(false)

                it2.onOkClick(this)
            }
        }
        // 閉じるボタン
        if (this._buttonType == BUTTON_TYPE_OK) {
            okButton.text = context?.resources?.getString(R.string.button_ok)
            cancelButton.text = context?.resources?.getString(R.string.button_cancel)
        }
        // はい/いいえボタン
        else if (this._buttonType == BUTTON_TYPE_YES) {
            okButton.text = context?.resources?.getString(R.string.button_yes)
            cancelButton.text =
                context?.resources?.getString(R.string.button_no)
        }

        val pl = this._product
        // A known product is shown at once; otherwise the spinner stays until the request below
        // answers.
        if (pl != null) {
            showProductDetails()
        } else {
            // ID からの表示. 不完全さをみるため, INCOMPLETE はとっておく.
            val payload = NetworkManager.Payload()
            // Asks for details in the Search context, including incomplete products.
            payload.put("context", ProductDetailsContext.Search.name)
            payload.put("with_incomplete", true)
            // The callback returns early if the fragment is no longer added, so views of a closed
            // dialog are not touched.
            NetworkManager.postRequestWithURL(
                ApplicationData.sharedInstance().apiDetailsURL(productID),
                payload
            ) { response ->
                if (!isAdded) return@postRequestWithURL

                // A successful response without JSON updates nothing, so the spinner stays
                // visible.
                if (response.ok()) {
                    val j = response.resultAsJson
                    if (j != null) {
                        val contents = Contents(j)
                        _product = contents.product
                        showProductDetails()
                    }
                } else {
                    // A failed request replaces the title, name and model with the error texts.
                    showErrorMessageWithDescription(response.error.message)
                }
            }
        }

        // ライン
        when (showContext) {
            ProductConfirmationContext.REGISTER_FROM_SEARCH,
            ProductConfirmationContext.REGISTER_FROM_SELECTION -> {
                mLines?.let {
                    // An empty line list leaves the picker's visibility as the layout sets it.
                    if (it.size > 0) {
                        dialog.findViewById<View>(R.id.line_select_layout)
                            .visibility = View.VISIBLE
                        dialog.findViewById<View>(R.id.line_select_launcher)
                            .setOnClickListener { _->
                                context?.let { ctx ->
                                    val title = resources.getString(R.string.line_select_title)
                                    val prompt = resources.getString(R.string.line_select_hint)
                                    // The current line is passed in so the input screen opens
                                    // prefilled.
                                    val value = line
                                    // Re-read at click time, so lines added after the dialog was
                                    // built are offered too.
                                    val lines = OwnershipDataSet.dataSet().currentLines()
                                    // 3番目の引数は既定値を使う
                                    val intent = ValueInputActivity.newIntent(
                                        ctx, title, value = value, hint = prompt,
                                        items = (lines as ArrayList<String>)
                                    )
                                    // The chosen value comes back in onActivityResult under
                                    // REQCODE_VALUE_INPUT_LINE.
                                    startActivityForResult(
                                        intent,
                                        REQCODE_VALUE_INPUT_LINE)
                                }
                            }
                        // Shows the default label until a line is chosen.
                        mTextView!!.text =
                            resources.getString(R.string.line_default_value)
                    }
                }
            }
            else -> {}
        }
        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The product, the chosen line and the listener are not saved; after recreation the
        // buttons do nothing until setClickListener is called again.
        outState.putInt("buttonType", _buttonType)
        outState.putString("titleText", _titleText)
        outState.putLong("productID", productID)
        outState.putBoolean("incomplete", mIncomplete)
        outState.putString("taskRequestMessage", mTaskRequestMessage)
        outState.putString("taskRequestImageUrl", mTaskRequestImageUrl)
        // Saved by name, because onCreateDialog restores it with valueOf.
        outState.putString("showContext", showContext.name)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled input or a missing Intent leaves the line unchanged.
        if (resultCode == Activity.RESULT_OK) {
            data?.let {
                if (requestCode == REQCODE_VALUE_INPUT_LINE) {
                    // ライン情報
                    val result = ValueInputActivity.getResult(it)
                    // A null result becomes an empty string.
                    this.line = result.value ?: ""
                    // addNewLine's returned list replaces the snapshot held in mLines.
                    mLines = OwnershipDataSet.dataSet().addNewLine(line)
                    // An empty value shows the default label again, e.g. "" gives
                    // line_default_value.
                    mTextView!!.text = if (line.length > 0) { this.line }
                        else resources.getString(R.string.line_default_value)
                }
            }
        }
    }

    /**
     * 商品情報を表示.
     */
    private fun showProductDetails() {
        // Needs the views from onCreateDialog and a non-null product, or the !! calls throw. For
        // example, manufacturer "A" and name "B" show as "A B".
        _nameTextView!!.text = _product!!.manufacturer + " " + _product!!.name
        _modelTextView!!.text = _product!!.modelNumber

        // Hides the spinner once there is data to show.
        _loadingProgressView!!.visibility = View.INVISIBLE

        // インコンプリートであれば画像はリクエストされたもの
        var imageUrl: String? = null
        // In the incomplete case, the title is changed to the task creation text and the task
        // request message is shown. The image comes from the task request URL.
        if (_product != null && mIncomplete) {
            _titleTextView!!.setText(R.string.product_search_create_task_title)
            mTaskRequestTextView!!.text = mTaskRequestMessage
            mTaskRequestTextView!!.visibility = View.VISIBLE
            imageUrl = mTaskRequestImageUrl
        } else {
            mTaskRequestTextView!!.visibility = View.GONE
            // Otherwise the task text is removed from layout and the product's own imageURL is
            // used.
            imageUrl = _product?.imageURL
        }


        // 画像表示
        if (_product != null && imageUrl != null) {
            // Bitmap passed to CacheManager as the placeholder while the image loads.
            val placeHolder = BitmapFactory.decodeResource(resources, R.drawable.common_noimage)
            val productImageView = _productImageView
            productImageView ?: return

            // イメージビューのサイズを取得
            productImageView.post {
                val containerWidth = _productImageView!!.width
                val containerHeight = _productImageView!!.height
                // The view's size is passed on so CacheManager can load the image at that size.
                val loadSize = CacheManager.Size(containerWidth, containerHeight)

                CacheManager.loadImage(
                    _productImageView!!,
                    imageUrl,
                    placeHolder,
                    loadSize
                )
            }
        }
    }

    /**
     * エラーメッセージを表示.
     * @param aDescription 説明.
     */
    private fun showErrorMessageWithDescription(aDescription: String?) {
        // Stops the spinner, because no product will be shown.
        _loadingProgressView!!.visibility = View.INVISIBLE

        _titleTextView!!.text = context?.resources?.getString(R.string.product_confimation_failed_title)
        _nameTextView!!.text = context?.resources?.getString(R.string.product_confimation_failed_message)
        _modelTextView!!.text = aDescription
        // Clears any image so no earlier product picture remains beside the error.
        _productImageView!!.setImageBitmap(null)
    }

}
