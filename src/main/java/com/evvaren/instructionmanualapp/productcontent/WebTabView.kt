package com.evvaren.instructionmanualapp.productcontent

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The web page of a web tab (WebContentFragment, R.id.webContentView).
 */
class WebTabView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)
