/*
 * Checks that ColoredWebView takes its background from the background attribute at once. The
 * textColor attribute reaches the page only when loading finishes, through a javascript: URL that
 * sets the body's CSS color.
 */
package com.evvaren.instructionmanualapp.common

import android.app.Activity
import com.evvaren.instructionmanualapp.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ColoredWebViewTest {
    @Test
    fun colourResourcesGiveThePageItsBackgroundAndTextColour() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.background, "@color/generic_termsofuse_button")
            .addAttribute(android.R.attr.textColor, "@color/au_linkage_termsofuse_button")
            .build()
        val view = ColoredWebView(activity, attrs)

        assertEquals(activity.getColor(R.color.generic_termsofuse_button), shadowOf(view).backgroundColor)
        view.webViewClient.onPageFinished(view, "about:blank")
        // The colour goes out as an rgba() value, with alpha written as 1.0 for an opaque colour.
        assertEquals("javascript:document.body.style.setProperty(\"color\", \"rgba(235,85,5,1.0)\");", shadowOf(view).lastLoadedUrl)
    }
}
