/*
 * Shows a product's smkl values as the manufacturer maximum, the manufacturer value and the user
 * operational value, and links to an about page. The init wires the about link to open
 * WebContentActivity. setProduct fills the three values from the product and the optional
 * ownership, and routes taps on the user value to the caller's callback.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.Product
import com.evvaren.instructionmanualapp.productcontent.WebContentActivity

class ProductDetailsHeaderSmklView(context: Context) : FrameLayout(context) {
    init {
        val view = LayoutInflater.from(context).run { inflate(R.layout.productdetails_headersmklview, null) }
        addView(view);

        view.findViewById<TextView>(R.id.aboutSmkl).setOnClickListener {
            val caption = resources.getString(R.string.fa_product_detail_about_smkl)
            val aboutSMKLURL = Uri.parse(ApplicationData.sharedInstance().faAboutSmklURL())
            // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, because
            // startActivity would otherwise reject the call.
            getContext().startActivity(WebContentActivity
                    .newIntent(context, aboutSMKLURL, caption)
                    .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
            )
        }
    }

    public fun setProduct(p: Product, o: Ownership?, onSmklClicked: () -> Unit) {
        var smkl = p.smkl
        findViewById<TextView>(R.id.productdetails_headersmkl_manufacturer_max_value).setText(smkl)

        val view = findViewById<TextView>(R.id.productdetails_headersmkl_user_operational_value);
        if (o != null) {
            view.text = o.smkl
            // The ownership value replaces the product value unless it is "-". For example,
            // product "8" with ownership "-" shows 8, while ownership "5" shows 5.
            if (o.smkl != "-") {
                smkl = o.smkl
            }
        }
        findViewById<TextView>(R.id.productdetails_headersmkl_manufacturer_value).setText(smkl)

        view.setOnClickListener {
            onSmklClicked.invoke()
        }
    }
}
