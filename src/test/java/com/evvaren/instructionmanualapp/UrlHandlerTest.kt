/*
 * Checks which links UrlHandler takes and what it launches. Custom-scheme and server-host links
 * that match a route return true, and they either start an activity or call the type callback.
 * Malformed ids and foreign hosts give false, and a non-numeric query id is dropped. Started
 * activities are read back from the Robolectric shadow of one FragmentActivity per test.
 */
package com.evvaren.instructionmanualapp

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.evvaren.instructionmanualapp.dataset.TopTabDataSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UrlHandlerTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @Test
    fun aCustomSchemeLinkWithAQueryReachesItsRoute() {
        var requestedType: String? = null
        // The trailing lambda gets the type query value, and its true return marks the route as
        // handled.
        val handler = UrlHandler(activity, null, null) { type -> requestedType = type; true }

        assertTrue(handler.hookTorisetsuUrl(Uri.parse("biz.torisetsu.app://tasks/new?type=manual")))
        assertEquals("manual", requestedType)
    }

    @Test
    fun aLinkOnTheServerHostOpensTheNotificationsTab() {
        val url = Uri.parse(ApplicationData.serverRootURL() + "notifications")

        assertTrue(UrlHandler(activity).hookTorisetsuUrl(url))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TopActivity::class.java.name, started.component?.className)
        // The tab is passed by its enum name in the open_tab_location extra.
        assertEquals(TopTabDataSet.TabLocation.NOTIFICATIONS.name, started.getStringExtra("open_tab_location"))
    }

    @Test
    fun aMalformedOrForeignLinkIsLeftAlone() {
        val handler = UrlHandler(activity)

        // 12x is not a number, so the products route does not match and nothing starts.
        assertFalse(handler.hookTorisetsuUrl(Uri.parse("biz.torisetsu.app://products/12x?a=3")))
        assertFalse(handler.hookTorisetsuUrl(Uri.parse("https://other.example/products/12")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun queryValuesAreDecodedWholeAndANonNumericIdIsIgnored() {
        val handler = UrlHandler(activity)

        // an encoded '&' and '=' stay inside the value they belong to
        assertTrue(handler.hookTorisetsuUrl(Uri.parse("biz.torisetsu.app://edit_ownerships?params=%7B%22q%22%3A%22a%26b%3Dc%22%7D")))
        assertEquals("{\"q\":\"a&b=c\"}", shadowOf(activity).nextStartedActivity.getStringExtra("linkage_params"))

        // a non-numeric article id is dropped, the ownership id still opens the record
        assertTrue(handler.hookTorisetsuUrl(Uri.parse("biz.torisetsu.app://products/12?a=x&o=3")))
        // a=x is dropped, but 12 and o=3 still reach the productID and ownershipID extras as
        // Longs.
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(12L, details.getLongExtra("productID", 0))
        assertEquals(3L, details.getLongExtra("ownershipID", 0))
    }
}
