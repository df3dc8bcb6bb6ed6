/*
 * Opens custom-scheme links in TopActivity through ACTION_VIEW intents, then checks the dialogs a
 * one-tap like shows, the ownership it leaves and the screens that partner links start. JUnit
 * builds a new instance for each test, so each test gets its own JobsBackend, whose construction
 * starts the server and waits for the device's login. Before each test the stored terms version is
 * set to the default one. After each test the main looper is idled past the dialogs' dismiss time
 * before the server stops. Started activities are taken from the application shadow's queue, and
 * the next screen is set up by hand from the intent found there.
 */
package com.evvaren.instructionmanualapp.jobs

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.TestServer
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.UrlHandler
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.productsearch.ProductConfirmationFragment
import com.evvaren.instructionmanualapp.productsearch.ProductSearchActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Deep links (one-tap like) and partner linkage links, opened from outside the app against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkJobsTest {
    private val backend = JobsBackend()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun agreed() {
        SettingData.sharedInstance().termsOfUseVersion = SettingData.sharedInstance().defaultTermsOfUseVersion
    }

    @After
    fun stop() {
        // the one-tap dialogs close themselves after a while (until then no other alert shows)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UrlHandler.DIALOG_DISMISS_TIME.toLong()))
        backend.stop()
    }

    /**
     * Unlike the generic open(intent), this one takes the link as the intent's data, always builds
     * TopActivity and does not idle the looper afterwards.
     */
    private fun open(link: String) = Robolectric.buildActivity(TopActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

    @Test
    fun aOneTapLikeLinkAddsTheProductToTheWishlistAndASecondTapIsRefused() {
        open("biz.torisetsu.app://products/1001/like")
        TestServer.waitUntil { dialogText() == app.getString(R.string.url_hook_liked_success) }
        // The home call carries the like to the backend and brings its ownership back before
        // liked(1001) is checked.
        sync()
        assertTrue(OwnershipDataSet.dataSet().liked(1001))
        open("biz.torisetsu.app://products/1001/like?redirect_to=biz.torisetsu.app%3A%2F%2Fwishlist")
        assertEquals(app.getString(R.string.url_hook_liked_failed), dialogText())
        // the dialog closes itself, then the link's redirect_to opens the wishlist
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UrlHandler.DIALOG_DISMISS_TIME.toLong()))
        // The sequence drains the queue of started activities until it is empty, so last() is the
        // newest one; last() throws if nothing was started.
        assertEquals("ownerships/wishlist", generateSequence { shadowOf(app).nextStartedActivity }.last().getStringExtra("open_ownerships"))
    }

    @Test
    fun aPartnerRegisterLinkOpensProductSearchWithItsParamsAndOneWithoutParamsDoesNothing() {
        open("biz.torisetsu.app://register_ownership")
        // With no params query, nothing is started at all.
        assertNull(shadowOf(app).nextStartedActivity)
        open("biz.torisetsu.app://register_ownership?params=product_id%3D1001")
        // The first TopActivity only forwards the link; a second one, set up from that intent,
        // asks the server and then starts product search.
        Robolectric.buildActivity(TopActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        TestServer.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val search = shadowOf(app).nextStartedActivity
        assertEquals(ProductSearchActivity::class.java.name, search.component!!.className)
        assertEquals("product_id=1001", search.getStringExtra("linkageParams"))
    }

    @Test
    fun aPartnerRegisterLinkSearchesItsKeywordAndShowProductForAnOwnedProductConfirmsThenOpensTheOwnership() {
        // a keyword the server answers as search_keyword opens search with it
        open("biz.torisetsu.app://register_ownership?params=keyword%3DMR-200")
        open<TopActivity>(shadowOf(app).nextStartedActivity)
        TestServer.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("MR-200", shadowOf(app).nextStartedActivity.getStringExtra("defaultSearchKeyWord"))
        // an owned product is answered as a candidate: the confirmation shows, and yes opens that ownership's details
        val ownershipId = register(1002)
        open("biz.torisetsu.app://show_product?params=product_id%3D1002")
        val top = open<TopActivity>(shadowOf(app).nextStartedActivity)
        TestServer.waitUntil { top.supportFragmentManager.fragments.any { it is ProductConfirmationFragment } }
        pressDialog()
        TestServer.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(ownershipId, shadowOf(app).nextStartedActivity.getLongExtra("ownershipID", 0))
    }
}
