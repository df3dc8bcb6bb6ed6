/*
 * Shows a modal dialog that asks the user to confirm linking the given product, and runs the
 * onLink callback only when OK is pressed. showDialog builds the dialog with the product and
 * callback. onCreateDialog fills in the product image, name and model number. Back presses and
 * outside taps cannot close it, so the OK and cancel buttons are the only ways out. The product
 * and callback live only in constructor fields, which is why a recreated instance closes itself in
 * onCreate.
 */
package com.evvaren.instructionmanualapp.networkscan

import android.app.Dialog
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.model.Product

class ConfirmLinkDeviceFragment private constructor(val product: Product, val onLink: () -> Unit) : DialogFragment() {
    /**
     * Only for the fragment manager, which recreates the dialog after a rotation or a restore.
     * Neither the product nor the link step is kept, so the recreated dialog closes (onCreate).
     */
    constructor() : this(Product(SafeJSONObject.Builder().build()), {})

    companion object {
        /**
         * The constructor that takes the product is private, so this is the only way to create
         * and show the dialog.
         */
        fun showDialog(manager: FragmentManager, product: Product, tag: String? = null, onLink: () -> Unit) {
            ConfirmLinkDeviceFragment(product, onLink).show(manager, tag)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // A non-null bundle only occurs when the framework has recreated the fragment through
            // the no-argument constructor. The dialog would then show an empty placeholder
            // product, and its OK button would do nothing.
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        dialog.window?.also {
            // requestFeature must run before setContentView below; Android rejects feature
            // requests once content has been added.
            it.requestFeature(Window.FEATURE_NO_TITLE)
            // Replacing the default window background with a transparent one means only the views
            // of the inflated layout are drawn.
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // Blocks back presses and taps outside the dialog.
        isCancelable = false
        dialog.setContentView(R.layout.fragment_confirm_link_network_device)
        dialog.findViewById<Button>(R.id.ok_button).setOnClickListener {
            // onLink runs before dismiss, so the callback executes while the fragment is still
            // attached.
            onLink()
            dismiss()
        }
        dialog.findViewById<Button>(R.id.cancel_button).setOnClickListener {
            dismiss()
        }
        val imageView = dialog.findViewById<ImageView>(R.id.product_image_view)
        val blankBitmap = BitmapFactory.decodeResource(resources, R.drawable.common_noimage)
        // Posting defers the load until after layout, so the view's width and height are measured
        // values rather than 0. CacheManager then receives the real target size along with the
        // no-image bitmap.
        imageView.post {
            val size = CacheManager.Size(imageView.width, imageView.height)
            CacheManager.loadImage(imageView, product.imageURL, blankBitmap, size)
        }
        val nameTextView = dialog.findViewById<TextView>(R.id.name_text_view)
        nameTextView.text = product.name
        // isBlank also covers whitespace-only text. GONE removes the line from the layout so it
        // leaves no empty gap.
        if (product.name.isBlank()) {
            nameTextView.visibility = View.GONE
        }
        val modelTextView = dialog.findViewById<TextView>(R.id.model_text_view)
        modelTextView.text = product.modelNumber
        if (product.modelNumber.isBlank()) {
            modelTextView.visibility = View.GONE
        }
        return dialog
    }
}
