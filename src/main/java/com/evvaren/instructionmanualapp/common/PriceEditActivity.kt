/*
 * Lets the user type a whole-number price on a digit keypad and choose tax-included or
 * tax-excluded, then hands both back as an activity result. Callers build the launch Intent with
 * newIntent and decode the returned Intent with getResult, so both sides share the private extra
 * keys in the companion object. onCreate seeds _price, _inTax and _currencyCode from the extras.
 * Each key handler changes that state and calls updateDisplay to redraw, and onReturnClicked packs
 * the current values into the result and finishes.
 */
package com.evvaren.instructionmanualapp.common

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.R

class PriceEditActivity : AppCompatActivity() {

    /**
     * Decoded result; price is null when the user cleared it or no price came back.
     */
    class ActivityResult (
        val price: Long?,
        val inTax: Boolean
    )

    private var _titleLabel: TextView? = null
    private var _guideImageView: ImageView? = null
    private var _priceValue: TextView? = null
    private var _taxValue: TextView? = null
    private var _taxOutCheckImageView: ImageView? = null
    private var _taxInCheckImageView: ImageView? = null

    /**
     * Null means no price has been entered; the first digit starts the value from zero.
     */
    private var _price: Long? = null
    private var _inTax = false
    private var _currencyCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_priceedit)

        _titleLabel = findViewById<View>(R.id.titleLabel) as TextView
        _guideImageView = findViewById<View>(R.id.guideImageView) as ImageView
        _priceValue = findViewById<View>(R.id.priceValue) as TextView
        _taxValue = findViewById<View>(R.id.taxValue) as TextView
        _taxOutCheckImageView = findViewById<View>(R.id.taxOutCheckImageView) as ImageView
        _taxInCheckImageView = findViewById<View>(R.id.taxInCheckImageView) as ImageView

        val intent = intent
        val title = intent.getStringExtra(EXTRA_TITLE)
        val captionIcon = intent.getIntExtra(EXTRA_CAPTION_ICON, 0)
        _guideImageView!!.setImageResource(captionIcon)
        val priceStr = intent.getStringExtra(EXTRA_PRICE)
        // newIntent sends a null price as the text "null", which toLongOrNull turns back into
        // null, as it does any non-numeric text.
        _price = priceStr?.toLongOrNull()
        _inTax = intent.getBooleanExtra(EXTRA_TAX_INCLUDED, false)
        _currencyCode = intent.getStringExtra(EXTRA_CURRENCY_CODE)

        updateDisplay()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Always reports RESULT_OK with no cancel path, so the caller receives whatever state is
     * current.
     */
    fun onReturnClicked(v: View?) {
        val result = Intent()
        result.putExtra(EXTRA_PRICE, _price)
        result.putExtra(EXTRA_TAX_INCLUDED, _inTax)
        setResult(RESULT_OK, result)
        finish()
    }

    /**
     * Back behaves like the return action, so leaving the screen still commits the edited price
     * and tax flag.
     */
    override fun onBackPressed() {
        onReturnClicked(null)
    }

    fun onTaxOutClick(v: View) {
        _inTax = false
        updateDisplay()
    }

    fun onTaxInClick(v: View) {
        _inTax = true
        updateDisplay()
    }

    /**
     * Clears the price and returns at once, so the caller gets a null price through getResult.
     */
    fun onDeleteClick(v: View) {
        _price = null
        updateDisplay()
        onReturnClicked(null)
    }

    fun on0Click(v: View) {
        inputKey(0)
    }

    fun on1Click(v: View) {
        inputKey(1)
    }

    fun on2Click(v: View) {
        inputKey(2)
    }

    fun on3Click(v: View) {
        inputKey(3)
    }

    fun on4Click(v: View) {
        inputKey(4)
    }

    fun on5Click(v: View) {
        inputKey(5)
    }

    fun on6Click(v: View) {
        inputKey(6)
    }

    fun on7Click(v: View) {
        inputKey(7)
    }

    fun on8Click(v: View) {
        inputKey(8)
    }

    fun on9Click(v: View) {
        inputKey(9)
    }

    /**
     * Drops the last digit by integer division, e.g. 123 becomes 12; a single digit becomes 0
     * rather than null, and a null price stays null.
     */
    fun onBsClick(v: View) {
        _price?.let {
            _price = it / 10
        }
        updateDisplay()
    }

    private fun inputKey(aKeyValue: Int) {
        // Stops accepting digits once the value reaches 300000000, so the largest reachable value
        // is 299999999 * 10 + 9 = 2999999999, well inside Long.
        if ((_price ?: 0L) >= 300000000L) {
            return
        }
        _price = _price ?: 0L
        // Appends the digit in base ten, e.g. 12 followed by key 3 gives 123.
        _price = _price!! * 10 + aKeyValue

        updateDisplay()
    }

    /**
     * Formats the price with the shared currency formatter and shows exactly one of the two check
     * marks, with the matching tax label.
     */
    private fun updateDisplay() {
        _priceValue!!.text = ApplicationData.sharedInstance().getCurrencyStringWithLocale(_price, _currencyCode)
        if (_inTax) {
            _taxOutCheckImageView!!.visibility = View.INVISIBLE
            _taxInCheckImageView!!.visibility = View.VISIBLE
            _taxValue!!.setText(R.string.ownership_tax_included_label)
        } else {
            _taxOutCheckImageView!!.visibility = View.VISIBLE
            _taxInCheckImageView!!.visibility = View.INVISIBLE
            _taxValue!!.setText(R.string.ownership_tax_excluded_label)
        }
    }

    companion object {

        private const val TAG = "PriceEditActivity"

        private const val EXTRA_TITLE = "title"
        private const val EXTRA_CAPTION_ICON = "captionIcon"
        private const val EXTRA_PRICE = "price"
        private const val EXTRA_CURRENCY_CODE = "currencyCode"
        private const val EXTRA_TAX_INCLUDED = "inTax"

        fun newIntent(context: Context, title: String, @DrawableRes captionIcon: Int = 0, price: Long?,
                      taxIncluded: Boolean, currencyCode: String): Intent {

            val intent = Intent(context, PriceEditActivity::class.java)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_CAPTION_ICON, captionIcon)
            // Sent as a string so that a null price can travel in the extra.
            intent.putExtra(EXTRA_PRICE, price.toString())
            intent.putExtra(EXTRA_TAX_INCLUDED, taxIncluded)
            intent.putExtra(EXTRA_CURRENCY_CODE, currencyCode)

            return intent
        }

        fun getResult(intent: Intent): ActivityResult {
            // A missing or null price reads as the default -1, which takeIf maps to null; zero and
            // positive values pass through.
            val priceValue = intent.getLongExtra(EXTRA_PRICE, -1L)
            val taxValue  = intent.getBooleanExtra(EXTRA_TAX_INCLUDED, false)

            return ActivityResult(
                priceValue.takeIf{it >= 0},
                taxValue
            )
        }
    }
}
