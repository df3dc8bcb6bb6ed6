/*
 * Lets a WebView take its page background and text colour from the android:background and
 * android:textColor attributes in layout XML. The background is applied to the view at
 * construction. The text colour becomes a CSS rgba() string, and a BasicAuthWebViewClient subclass
 * injects it into the body after each page finishes loading. That client is installed only when a
 * text colour is given.
 */
package com.evvaren.instructionmanualapp.common

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.webkit.WebView

class ColoredWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : WebView(context, attrs, defStyleAttr) {
    init {
        if (attrs != null) {
            // The raw attribute is checked first so that obtainStyledAttributes runs only when the
            // layout actually sets the attribute.
            val backgroundColorStr = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background")
            if (backgroundColorStr != null) {
                // A colour, a colour resource or a theme attribute is resolved to its colour. Falls
                // back to opaque white when the value is not a colour, such as a drawable.
                val backgroundColor = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.background)).run {
                    (if (getType(0) in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) getColor(0, 0) else 0xffffffff.toInt()).also { recycle() }
                }
                setBackgroundColor(backgroundColor)
            }
            val textColorStr = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textColor")
            if (textColorStr != null) {
                val textColor = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.textColor)).run {
                    // If the value cannot be resolved to a colour, the default 0 yields fully
                    // transparent black.
                    getColor(0, 0).also { recycle() }
                }
                // Unpacks ARGB into CSS channels; for example, 0x80FF0000 gives r=255, g=0, b=0,
                // a=128, so the string is rgba(255,0,0,0.50196...).
                val r = (textColor shr 16) and 0xff
                val g = (textColor shr 8) and 0xff
                val b = textColor and 0xff
                val a = (textColor shr 24) and 0xff
                val rgbaColor = "rgba($r,$g,$b,${a/255.0})"
                // Extending BasicAuthWebViewClient keeps its HTTP auth handling while adding the
                // colour injection.
                webViewClient = object: BasicAuthWebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        val settings = view?.settings
                        // JavaScript is switched on before the javascript: URL is loaded so the
                        // style script can run.
                        settings?.javaScriptEnabled = true
                        view?.loadUrl("javascript:document.body.style.setProperty(\"color\", \"${rgbaColor}\");")
                    }
                }
            }
        }
    }
}
