/*
 * Shows one product content item as a full-width list row. The base init inflates the layout from
 * the overridable getLayout, then looks up the icon, side icon, description, note and separator
 * views. setProductContent fills the row from a ProductContent and marks it as new when it is
 * owned and recent. setDescription turns the same row into a text-only row.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.ProductContent

import java.util.Date

open public class ProductDetailsContentView(context: Context) : FrameLayout(context) {

    public var iconImageView: ImageView

    protected var sideIconImageView: ImageView
    protected var descriptionLabel: TextView

    public var noteTextLabel: TextView

    public var separatorView: View

    init {
        val view = getLayout(context)

        addView(view);

        val params = AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT)
        layoutParams = params;

        iconImageView = view.findViewById(R.id.iconImageView);
        sideIconImageView = view.findViewById(R.id.sideIconImageView);
        descriptionLabel = view.findViewById(R.id.descriptionLabel);
        noteTextLabel = view.findViewById(R.id.noteTextLabel);

        separatorView = view.findViewById(R.id.separatorView);
    }


    /**
     * Called from the base init, so an override runs before the subclass's own properties are
     * initialized and should use only its parameter.
     */
    protected open fun getLayout(context: Context): View {
        return LayoutInflater.from(context).inflate(R.layout.productdetails_contentview, null)
    }

    fun setProductContent(content: ProductContent, ownership: Ownership?) {
        descriptionLabel.text = content.name
        noteTextLabel.text = "";

        val newContentDays = ApplicationData.sharedInstance().newContentDays

        var isNewContent = false;
        // Only owned items with a creation time can be new. For example, with newContentDays 7 the
        // limit is 604,800,000 ms, so content created 3 days (259,200,000 ms) ago counts as new.
        if ((ownership != null) && (content.createdOn != null)) {
            val contentAge = Date().getTime() - content.createdOn!!.toLong();
            isNewContent = (contentAge < (newContentDays * 24 * 60 * 60 * 1000L));
        }

        // Resource id 0 leaves the side icon empty, which clears a badge left from earlier use of
        // the row.
        sideIconImageView.setImageResource(if (isNewContent) R.drawable.productdetailsview_new else 0)
        CacheManager.loadImage(iconImageView, content.category?.iconURL, null, null);
    }

    /**
     * Clears both images and the note so no values from an earlier setProductContent stay in the
     * row.
     */
    fun setDescription(description: String) {
        descriptionLabel.text = description;

        iconImageView.setImageBitmap(null);
        sideIconImageView.setImageBitmap(null);
        noteTextLabel.text = "";
    }
}
