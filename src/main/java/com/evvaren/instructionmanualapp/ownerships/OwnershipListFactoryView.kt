/*
 * A RelativeLayout that inflates the factory header layout into itself from every constructor and
 * exposes the image and name views inside it. Callers attach tap callbacks and call refreshImage
 * and refreshName, which read the image URL and factory name from shared singletons. Nothing is
 * stored in the view, so each refresh shows the values current at call time.
 */
package com.evvaren.instructionmanualapp.ownerships

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.dataset.SettingData

class OwnershipListFactoryView: RelativeLayout {

    // --------------------------------------------------------------------------- //
    // Constructor
    // --------------------------------------------------------------------------- //
    public constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.ownershiplistfactory_view, this)
    }

    public constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.ownershiplistfactory_view, this)
    }

    public constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.ownershiplistfactory_view, this)
    }

    // --------------------------------------------------------------------------- //
    // Public Methods
    // --------------------------------------------------------------------------- //
    public fun setOnImageClickedListener(imageClickedListener: ()->Unit) {
        // The lookup starts at rootView, the top of the hierarchy this view sits in, whereas the
        // refresh methods search only this layout. If the view is not found, the call does
        // nothing.
        rootView.findViewById<ImageView>(R.id.factoryImageView)?.let { view ->
            view.setOnClickListener { imageClickedListener() }
        }
    }

    public fun setOnNameClickedListener(nameClickedListener: ()->Unit) {
        rootView.findViewById<TextView>(R.id.factoryName)?.let { view ->
            view.setOnClickListener { nameClickedListener() }
        }
    }

    public fun refreshImage() {
        findViewById<ImageView>(R.id.factoryImageView)?.let { imageView ->
            val url = ApplicationData.sharedInstance().apiClientUserFactoryImageDownload()
            // The placeholder bitmap is decoded again on every refresh and passed to CacheManager
            // together with the download URL.
            val placeholderDrawable = BitmapFactory.decodeResource(resources, R.drawable.fa_factory)
            CacheManager.loadImage(imageView, url, placeholderDrawable, null)
        }
    }

    public fun refreshName() {
        findViewById<TextView>(R.id.factoryName)?.let { view ->
            if (SettingData.sharedInstance().factoryName.isEmpty()) {
                view.text = context.resources.getString(R.string.ownership_list_default_factory_name)
                view.setTextColor(context.resources.getColor(R.color.factory_name_default_text))
            } else {
                view.text = SettingData.sharedInstance().factoryName
                view.setTextColor(context.resources.getColor(android.R.color.black))
            }
        }
    }
}
