/*
 * Shows a screen for editing one text value, with a list of suggested values beneath it. A caller
 * builds the launch Intent with newIntent and reads the returned text with getResult. Tapping a
 * suggestion copies it into the edit field. Return and Back both send the field's text with
 * RESULT_OK, while Cancel closes without setting a result. The initial value and the returned
 * value share one extra key.
 */
package com.evvaren.instructionmanualapp.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.evvaren.instructionmanualapp.R
import java.util.ArrayList

class ValueInputActivity : AppCompatActivity() {


    companion object {
        /**
         * The same key carries the initial value in and the edited value back out, which is why
         * getResult reads it from the result Intent.
         */
        private const val EXTRA_VALUE = "line"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_CAPTION_ICON = "captionIcon"
        private const val EXTRA_HINT = "hint"
        private const val EXTRA_ITEMS = "items"
        private const val TAG = "ValueInputActivity"

        fun newIntent(context: Context, title: String, captionIcon: Int = 0, value: String, hint: String, items: ArrayList<String>): Intent {
            val intent = Intent(context, ValueInputActivity::class.java)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_CAPTION_ICON, captionIcon)
            intent.putExtra(EXTRA_HINT, hint)
            intent.putExtra(EXTRA_VALUE, value)
            intent.putStringArrayListExtra(EXTRA_ITEMS, items)
            return intent
        }
        /**
         * The value is null when the Intent has no such extra.
         */
        fun getResult(intent: Intent): ValueInputActivity.ActivityResult {
            return ValueInputActivity.ActivityResult(intent.getStringExtra(EXTRA_VALUE))
        }
    }

    class ActivityResult(val value: String?)

    /**
     * This stays null if the launch Intent had no items. getCount then returns 0, so the adapter
     * never calls getItem.
     */
    private var mItems = null as List<String>?
    private var mEditText = null as EditText?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_valueinput)

        val title = findViewById<View>(R.id.titleLabel) as TextView
        val list = findViewById<View>(R.id.listView) as ListView

        val intent = intent
        val initialValue = intent.getStringExtra(EXTRA_VALUE)
        val tittleText = intent.getStringExtra(EXTRA_TITLE)
        val hintText = intent.getStringExtra(EXTRA_HINT)
        mItems = intent.getStringArrayListExtra(EXTRA_ITEMS)

        val editText = findViewById<View>(R.id.editText) as EditText
        mEditText = editText
        /**
         * The selection is set to the text length so the caret sits after the text, for example at
         * 3 for "abc".
         */
        initialValue?.let {
            editText.setText(initialValue)
            editText.setSelection(editText.text.toString().length)
        }
        hintText?.let {
            editText.hint = hintText
        }
        title.text = tittleText

        val listAdapter = ListAdapter(this)
        list.adapter = listAdapter

        /**
         * The click position indexes mItems directly, and it matches the adapter because getCount
         * is taken from the same list.
         */
        list.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                (mEditText as EditText).setText(mItems!![position])
                (mEditText as EditText).setSelection((mEditText as EditText).text.toString().length)
                // The suggestion list itself is unchanged, so this call only redraws the rows.
                listAdapter.notifyDataSetChanged()
            }
    }

    /**
     * The view argument can be null because onBackPressed calls this method without one.
     */
    fun onReturnClicked(v: View?) {
        val intent = Intent()
        intent.putExtra(EXTRA_VALUE, mEditText!!.text.toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Back saves the edit rather than discarding it, unlike Cancel.
     */
    override fun onBackPressed() {
        onReturnClicked(null)
    }

    // "キャンセル"ボタン押下時
    fun onCancelClicked(v: View) {
        // With no setResult call, the caller receives Android's default RESULT_CANCELED and no
        // data.
        finish()
    }


    // リスト.
    private inner class ListAdapter(context: Context) : BaseAdapter() {

        private val mContext = context

        // このアダプタが管理するデータ個数.
        override fun getCount(): Int = mItems?.let { it.size } ?: 0

        // 指定番目のデータを返す.
        override fun getItem(position: Int): Any? {
            return mItems!![position]
        }

        // 指定番目のデータのIDを返す.
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        // 指定番目のデータを表示するView(Widget)を返す.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            // A recycled view is reused only if it is a LinearLayout; otherwise a new row is
            // inflated.
            if (view !is LinearLayout) {
                // 新しくViewを作らなければいけない場合.

                // XMLに定義したLayoutからViewを作成する.
                val layoutInflater = LayoutInflater.from(mContext)
                // The row is inflated with no parent, so it is not attached here; the ListView
                // adds it after getView returns.
                view = layoutInflater.inflate(R.layout.valueselect_item, null) as LinearLayout
            }
            (view.findViewById<View>(R.id.itemTextView) as TextView).setText(this.getItem(position) as String)
            (view.findViewById<View>(R.id.checkImageView) as ImageView).visibility = View.INVISIBLE

            return view
        }
    }

}
