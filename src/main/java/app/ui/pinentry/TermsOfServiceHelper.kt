/*
 * Builds the terms dialog body for a share type. It picks the camera or screen share text and puts
 * the link text in place of "{0}". That phrase becomes a tap target styled as a link but not
 * underlined. A tap goes to the presenter and does not open a URL.
 */
package app.ui.pinentry

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.TextAppearanceSpan
import android.text.style.URLSpan
import android.view.View
import app.remote.ShareType
import com.garvimex.sdk.support.R
import support.pin.presenter.PinEntryContract

class TermsOfServiceHelper {

    var presenter: PinEntryContract? = null

    fun buildTermsText(context: Context, sessionType: ShareType): SpannableString {
        // Any type other than CAMERA_SHARE gets the screen share text.
        val bodyResource = if (sessionType == ShareType.CAMERA_SHARE) {
            R.string.pocket_geek_support_terms_of_service_camera_share_body_text
        } else {
            R.string.pocket_geek_support_terms_of_service_screen_share_body_text
        }
        val linkText = context.getString(R.string.pocket_geek_support_terms_of_service)
        val termsText = context.resources.getString(bodyResource).replace("{0}", linkText, false)
        // Marks the first occurrence; if the body lacks the link text, linkStart is -1 and setSpan
        // rejects the range. Example: link "Terms" in "Read the {0} first" gives "Read the Terms
        // first", spanning 9 to 14.
        val linkStart = termsText.indexOf(linkText, 0, false)
        val clickableSpan = object : TermsLinkSpan(linkText) {
            // Tapping calls `onTermsLinkTapped` instead of opening a URL. Nothing happens if
            // `presenter` is unset.
            override fun onClick(widget: View) {
                presenter?.onTermsLinkTapped()
            }
        }
        val spannableStringBuilder = SpannableString(termsText)
        val textAppearanceSpan = TextAppearanceSpan(context, R.style.link_style)
        spannableStringBuilder.setSpan(clickableSpan, linkStart, linkStart + linkText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringBuilder.setSpan(textAppearanceSpan, linkStart, linkStart + linkText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableStringBuilder
    }

    internal open inner class TermsLinkSpan(linkText: String) : URLSpan(linkText) {
        override fun updateDrawState(drawState: TextPaint) {
            super.updateDrawState(drawState)
            // Keeps the link colour set by the base class and only removes the underline.
            drawState.isUnderlineText = false
        }
    }

}
