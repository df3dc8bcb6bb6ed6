/*
 * Builds the fixed-height header for a product's detail list and binds one product, optionally
 * with the user's ownership of it, into labels, buttons, a nickname field and an image.
 * setOwnership and setProduct both go through setOwnershipOrVariation, which passes a null
 * ownership in product-only mode. That mode hides the image-change button and nickname field and
 * leaves both status buttons unselected. Clicks and nickname edits are forwarded to a listener, so
 * setListener must be called before the user can interact with the view. Each bind replaces the
 * single nickname TextWatcher kept in a field.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.ProductImageLoader
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.GenreIconView
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.Product

class ProductDetailsHeaderView(context: Context) : FrameLayout(context) {
    /**
     * Callbacks for user actions in the header; every sender passed is the header view itself, not
     * the tapped child.
     */
    interface ProductDetailsHeaderViewListener {
        fun onLikeButton(sender: View)

        fun onBoughtButton(sender: View)

        fun onVariationButton(sender: View)

        fun onProductImageClicked(sender: View)

        fun onChangeNickname(sender: View, nickname: String)
    }

    /**
     * Set only through setListener; a click or nickname edit before that throws because the
     * lateinit property is still uninitialized.
     */
    private lateinit var mListener: ProductDetailsHeaderViewListener
    private var mOtherColorBand: LinearLayout? = null
    private val mProductImageView: ImageView
    private val mNameLabel: TextView
    private val mManufacturerLabel: TextView
    private var mGenreIconView: GenreIconView?
    private val mDateLabel: TextView
    private val mNicknameField: EditText
    private val mPlaceholderLabel: TextView
    private val mLikeButton: ImageButton
    private val mBoughtButton: ImageButton
    private val mVariationButton: ImageButton
    /**
     * The watcher added by the latest bind, kept so the next bind can remove it; without that,
     * each edit would be reported once per earlier bind.
     */
    private var mNicknameWatcher: TextWatcher? = null

    init {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.productdetails_headerview, this)

        // AbsListView.LayoutParams is the params type a list view expects from its children; the
        // height is fixed at 225dp converted to pixels.
        val listViewHeaderParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ApplicationData.sharedInstance().pixelWithDp(225))
        layoutParams = listViewHeaderParams

        mProductImageView = view.findViewById(R.id.productImageView)
        mNameLabel = view.findViewById(R.id.nameLabel)
        mManufacturerLabel = view.findViewById(R.id.manufacturerLabel)
        // setFallbackLineSpacing exists only from API 28; turning it off stops fallback fonts from
        // enlarging the line height of these labels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mNameLabel.setFallbackLineSpacing(false)
            mManufacturerLabel.setFallbackLineSpacing(false)
        }
        mGenreIconView = view.findViewById(R.id.genreIconView)
        mDateLabel = view.findViewById(R.id.dateLabel)
        mNicknameField = view.findViewById(R.id.nicknameField)
        mPlaceholderLabel = view.findViewById(R.id.placeholderLabel)
        mLikeButton = view.findViewById(R.id.likeButton)
        mBoughtButton = view.findViewById(R.id.boughtButton)
        mVariationButton = view.findViewById(R.id.variationButton)

        // The lambdas read mListener at click time, so the listener only has to be set before the
        // first click, not before construction.
        mLikeButton.setOnClickListener { mListener.onLikeButton(this) }
        mBoughtButton.setOnClickListener { mListener.onBoughtButton(this) }
        mVariationButton.setOnClickListener { mListener.onVariationButton(this) }
        mProductImageView.setOnClickListener { mListener.onProductImageClicked(this) }

        (findViewById(R.id.imageChangeButton) as ImageButton).setOnClickListener { mListener.onProductImageClicked(this) }

        val inputMethodManager: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Enter on key-down only closes the soft keyboard and consumes the event; key-up and every
        // other key return false and are handled normally.
        mNicknameField.setOnKeyListener { _, keyCode, event ->
            if(event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                inputMethodManager.hideSoftInputFromWindow(mNicknameField.windowToken, 0)
                true
            }else {
                false
            }
        }
    }

    /**
     * hotItemVariation only matters when ownership is null, since an ownership's own variationID
     * always takes precedence for the image.
     */
    private fun setOwnershipOrVariation(ownership: Ownership?, product: Product, hotItemVariation: Long) {
        // The product's category must be non-null here, or the !! throws before anything is bound.
        setBackgroundColor(product.category!!.color)
        // Like is selected only for an ownership with NOT_OWNED status and Bought for an ownership
        // with any other status; with a null ownership both are unselected.
        mLikeButton.isSelected = ownership?.status == Ownership.OWNERSHIP_STATUS_NOT_OWNED
        mBoughtButton.isSelected = ownership != null && ownership.status != Ownership.OWNERSHIP_STATUS_NOT_OWNED
        (findViewById(R.id.imageChangeButton) as ImageButton).visibility = if (ownership != null) View.VISIBLE else View.INVISIBLE
        // The trailing space separates name from model number; an empty name leaves just the model
        // number with no leading space.
        val productName = if (product.name.length > 0) product.name + " " else ""
        // Lets the name label take focus in touch mode, which the nickname field's focus listener
        // below relies on.
        mNameLabel.isFocusableInTouchMode = true
        mNameLabel.setText(productName +
                product.modelNumberWithVariation(ownership?.variationID ?: 0L))
        mManufacturerLabel.text = product.manufacturer

        val nickname = ownership?.name ?: ""
        mNicknameField.visibility = if (ownership != null) View.VISIBLE else View.INVISIBLE
        // The previous watcher is removed and the text is set before this call's watcher is added,
        // so loading the stored nickname is not reported through any watcher.
        mNicknameWatcher?.let { mNicknameField.removeTextChangedListener(it) }
        mNicknameField.setText(nickname)
        // When the nickname field loses focus, focus is handed to the name label.
        mNicknameField.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                mNameLabel.requestFocus()
            }
        }
        mNicknameWatcher = object: TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int ,i2: Int) {}
            // Any edit, including clearing the text, hides the placeholder and reports the whole
            // current text.
            override fun afterTextChanged(editable: Editable) {
                mPlaceholderLabel.visibility = View.INVISIBLE
                mListener.onChangeNickname(this@ProductDetailsHeaderView, mNicknameField.text.toString())
            }
        }
        mNicknameField.addTextChangedListener(mNicknameWatcher)
        // The placeholder shows only for an owned product whose stored nickname is empty.
        mPlaceholderLabel.visibility = if (ownership != null && nickname.length == 0) View.VISIBLE else View.INVISIBLE

        mDateLabel.text = product.releasedOnPrintableWithVariation(
                ownership?.variationID ?: 0L,
                context)

        val variationID = ownership?.variationID ?: hotItemVariation
        // Variations must be non-null; an empty list hides the variation button.
        mVariationButton.visibility = if (product.variations!!.isEmpty()) View.INVISIBLE else View.VISIBLE

        val noImageBitmap = BitmapFactory.decodeResource(resources, R.drawable.common_noimage)
        val resizedSubImageLong = ApplicationData.sharedInstance().pixelWithDp(175)
        // The short side is the 175dp long side scaled by the x:y ratio resources, multiplying
        // first so integer division truncates only once; e.g. 350px with 3:4 gives 1050 / 4 = 262.
        val resizedSubImageShort = resources.getInteger(R.integer.x_ratio_image) * resizedSubImageLong / resources.getInteger(R.integer.y_ratio_image)
        val imageSize = CacheManager.Size(resizedSubImageShort, resizedSubImageLong)

        ProductImageLoader.loadImage(mProductImageView, ownership, product, variationID, noImageBitmap, imageSize)
        mGenreIconView?.setImageAsync(product.attrIconUrl)
    }

    /**
     * The 0 is never used, because a non-null ownership supplies its own variation.
     */
    fun setOwnership(ownership: Ownership, product: Product) {
        setOwnershipOrVariation(ownership, product, 0)
    }

    /**
     * Binds without an ownership; productVariation chooses which variation's image is loaded.
     */
    fun setProduct(product: Product, productVariation: Long) {
        setOwnershipOrVariation(null, product, productVariation)
    }

    fun setListener(aListener: ProductDetailsHeaderViewListener) {
        mListener = aListener
    }
}
