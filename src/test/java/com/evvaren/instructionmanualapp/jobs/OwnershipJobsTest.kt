/*
 * Exercises product search and registration and the owned-products screens under Robolectric
 * against a JobsBackend, and checks results both on screen and in the backend's stored ownerships.
 * Tests reach each screen by building it from the intent an earlier screen started. They answer
 * dialogs with shared helpers and hand activity results back by hand with receiveResult, because
 * nothing passes results between built activities. The local helpers open a screen from an intent,
 * look up an ownership on the backend, tap a dialog list row, and register a search result. Many
 * steps call sync or run ApiCommunicationService so that edits and photos reach the backend before
 * its state is read.
 */
package com.evvaren.instructionmanualapp.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvaren.instructionmanualapp.ApiCommunicationService
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.MultiTabFragment
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.TestServer
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.UrlHandler
import com.evvaren.instructionmanualapp.common.PhotoExtractActivity
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.dataset.OwnershipPhotoSet
import com.evvaren.instructionmanualapp.dataset.TopTabDataSet
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.OwnershipGroupKey
import com.evvaren.instructionmanualapp.model.ProductDetailsContext
import com.evvaren.instructionmanualapp.ownerships.OwnershipListActivity
import com.evvaren.instructionmanualapp.ownerships.ProductSelectActivity
import com.evvaren.instructionmanualapp.productdetails.OwnershipBookmarkEditActivity
import com.evvaren.instructionmanualapp.productdetails.ProductDetailsActivity
import com.evvaren.instructionmanualapp.productsearch.JanCodeReaderActivity
import com.evvaren.instructionmanualapp.productsearch.JanCodeReaderFragment
import com.evvaren.instructionmanualapp.productsearch.ProductSearchAction
import com.evvaren.instructionmanualapp.productsearch.ProductSearchActivity
import com.evvaren.instructionmanualapp.top.TopFilterMenuFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Product search and registration, pending registration, the owned list, details, photos/bookmarks/notes, and sync. */
@RunWith(RobolectricTestRunner::class)
class OwnershipJobsTest {
    private val backend = JobsBackend()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.stop()

    /**
     * Builds the activity class named in the intent's component, so callers get whatever screen an
     * earlier screen started; an intent without a component throws at the !!.
     */
    private fun <T : Activity> open(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
        // Goes once through TestServer.waitUntil with a condition that already holds, so whatever
        // that call does before checking also runs after setup.
        TestServer.waitUntil { true }
        return activity
    }

    /** The ownership (by id, or the one `match` picks) as the backend now holds it (null when it holds none). */
    private fun serverOwnership(id: Long, match: (JSONObject) -> Boolean = { it.getLong("id") == id }): JSONObject? =
        serverOwnerships().singleOrNull(match)

    /** Taps the dialog's list row that shows `text`. */
    private fun pickItem(text: String) {
        TestServer.waitUntil { topDialog() != null }
        val list = topDialog()!!.findViewById<ListView>(R.id.captionListView)
        // The row index is the single adapter item whose toString equals text; no match, or more
        // than one, throws.
        list.performItemClick(null, (0 until list.adapter.count).single { list.adapter.getItem(it).toString() == text }, 0)
        TestServer.waitUntil { true }
    }

    /** Picks row `row` of the search list once it shows products, then OK on the confirmation once the product is loaded. */
    private fun registerRow(search: ProductSearchActivity, row: Int) {
        val list = search.findViewById<ListView>(R.id.listView)
        // The item is null while the list shows no products, as with the not-found row in the
        // first test.
        TestServer.waitUntil { list.adapter.getItem(row) != null }
        list.performItemClick(null, row, 0)
        // The model field fills in once the product has loaded, and only then is OK pressed.
        TestServer.waitUntil { topDialog()?.findViewById<TextView>(R.id.modelTextView)?.text?.isNotEmpty() == true }
        pressDialog()
    }

    @Test
    fun aKeywordSearchRegistersTheProductAndANonsenseKeywordLeadsToARegistrationRequest() {
        val search = open<ProductSearchActivity>(ProductSearchActivity.newIntent(app, Ownership.OWNERSHIP_STATUS_OWNED, ProductSearchAction.REGISTER_OWNERSHIP))
        val field = search.findViewById<EditText>(R.id.searchEditText)
        field.requestFocus()
        field.setText("zzzz")
        val list = search.findViewById<ListView>(R.id.listView)
        TestServer.waitUntil { list.adapter.count == 1 && list.adapter.getItemViewType(0) == 1 } // 1: not found (5: the search-method menu, gone once the field has focus)
        // The not-found row has no item behind it.
        assertEquals(null, list.adapter.getItem(0))
        // the not-found message links to the request page, whose form creates a task on the backend
        val message = list.adapter.getView(0, null, list).findViewById<WebView>(R.id.messageView)
        // The link is the first href in the HTML the row's WebView was given.
        val link = Regex("href=\"([^\"]+)\"").find(shadowOf(message).lastLoadDataWithBaseURL.data)!!.groupValues[1]
        // The client handles the link by starting the request page for a result, which is then
        // read from the search screen's queue.
        assertTrue(shadowOf(message).webViewClient.shouldOverrideUrlLoading(message, link))
        val page = open<Activity>(shadowOf(search).nextStartedActivityForResult.intent).findViewById<WebView>(R.id.webContentView)
        val form = backend.http("GET", shadowOf(page).lastLoadedUrl).second
        // The form's token is scraped from its HTML and posted back with the keyword, as the page
        // itself would send them.
        val token = Regex("name=\"token\" value=\"([^\"]+)\"").find(form)!!.groupValues[1]
        val end = backend.http("POST", shadowOf(page).lastLoadedUrl, mapOf("token" to token, "keyword" to "zzzz")).first
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, end))
        // The new ownership's id is not known, so match picks it by keyword, and the 0 passed as
        // id is never compared.
        assertEquals("processing", serverOwnership(0) { it.optString("keyword") == "zzzz" }!!.getString("progress"))

        field.setText("ケトル")
        // Row 0 of the second search's results is registered through its confirmation.
        registerRow(search, 0)
        // The search screen reports the new ownership through its activity result.
        TestServer.waitUntil { shadowOf(search).resultCode == Activity.RESULT_OK }
        val result = ProductSearchActivity.getResult(shadowOf(search).resultIntent)
        assertTrue(result.ownershipId!! > 0)
        assertEquals(Ownership.OWNERSHIP_STATUS_OWNED, result.status)
        val notices = listOf(R.string.product_search_ownership_created_dialog_message, R.string.product_search_ownership_created_dialog_continue_message)
        // Either of the two created-notice messages is accepted.
        assertTrue(dialogText(), notices.map { app.getString(it) }.contains(dialogText()))
    }

    @Test
    fun aScannedJanCodeRegistersItsProductAndAnUnknownCodeFallsBackToKeywordSearch() {
        // The reader screen needs the camera permission to be granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val intent = ProductSearchActivity.newIntent(app, Ownership.OWNERSHIP_STATUS_OWNED, ProductSearchAction.REGISTER_OWNERSHIP)
        // the camera is a device: the code arrives the way the reader fragment's detection callback hands it on
        fun scan(search: ProductSearchActivity, code: String) {
            search.findViewById<View>(R.id.start_barcode_search_image).performClick()
            val started = shadowOf(search).nextStartedActivityForResult
            val reader = open<JanCodeReaderActivity>(started.intent)
            // Calling the reader fragment's onDetectJanCode directly hands it the code.
            reader.supportFragmentManager.fragments.filterIsInstance<JanCodeReaderFragment>().single().onDetectJanCode!!(code)
            // The reader either finishes at once or first shows a dialog, which is dismissed
            // before its result is passed back.
            TestServer.waitUntil { reader.isFinishing || topDialog() != null }
            if (!reader.isFinishing) pressDialog()
            shadowOf(search).receiveResult(started.intent, shadowOf(reader).resultCode, shadowOf(reader).resultIntent)
        }
        val search = open<ProductSearchActivity>(intent)
        scan(search, "4900000010021")
        // The known code's product has model KT-10, and the confirmation shows it once the product
        // has loaded.
        TestServer.waitUntil { topDialog()?.findViewById<TextView>(R.id.modelTextView)?.text == "KT-10" }
        pressDialog()
        TestServer.waitUntil { shadowOf(search).resultCode == Activity.RESULT_OK }
        assertTrue(ProductSearchActivity.getResult(shadowOf(search).resultIntent).ownershipId!! > 0)
        pressDialog() // the "registered" notice

        val again = open<ProductSearchActivity>(intent)
        scan(again, "4912345678904")
        // An unknown code makes the search screen start a new ProductSearchActivity that carries
        // the code in its janCode extra.
        val fallback = shadowOf(again).nextStartedActivity
        assertEquals(ProductSearchActivity::class.java.name, fallback.component!!.className)
        assertEquals("4912345678904", fallback.getStringExtra("janCode"))
    }

    @Test
    fun theOwnedListOpensDetailsAPendingRegistrationIsSettledAndTheWishlistGridDeletesSelectedCells() {
        val owned = register(1004)
        register(1002) // kitchen, for the category filter
        val wished = register(1006, Ownership.OWNERSHIP_STATUS_NOT_OWNED)
        // what the request form of the search screen leaves: an ownership waiting for the user's pick among candidates
        var pending = 0L
        // Creates an ownership_registration task directly through the API. The response's
        // task.ownership_id is the pending ownership, and the wait holds until that id has
        // arrived.
        NetworkManager.postRequestWithURL(ApplicationData.sharedInstance().apiTaskCreateURL(), NetworkManager.Payload().apply {
            put("type", "ownership_registration")
            put("parameters", SafeJSONObject("""{"keyword":"エアコン","status":"owned"}"""))
        }) { pending = it.resultAsJson!!.getJSONObject("task")!!.getLongOrZero("ownership_id") }
        TestServer.waitUntil { pending > 0 }

        sync() // the home API has brought the tabs
        val top = open<TopActivity>(TopActivity.newIntentToOpenTabLocation(app, TopTabDataSet.TabLocation.OWNERSHIPS))
        val tabs = top.supportFragmentManager.findFragmentByTag("ownerships") as MultiTabFragment
        fun row(name: String, list: Int = R.id.listView): View? {
            val rows = tabs.view?.findViewById<RecyclerView>(list) ?: return null
            // RecyclerView creates its children only in a layout pass, so it is measured and laid
            // out by hand at 1000 by 4000; without this, childCount stays 0.
            rows.measure(0, 0)
            rows.layout(0, 0, 1000, 4000)
            // Returns the first child that contains the text, or null when none does.
            return (0 until rows.childCount).map { rows.getChildAt(it) }.firstOrNull { it.find(name) != null }
        }
        TestServer.waitUntil { row("空気清浄機") != null && row("エアコン") != null }

        row("空気清浄機")!!.performClick()
        val details = shadowOf(top).nextStartedActivity
        assertEquals(ProductDetailsActivity::class.java.name, details.component!!.className)
        // The details intent carries the owned ownership's id, as returned by register.
        assertEquals(owned, details.getLongExtra("ownershipID", 0))

        row("エアコン")!!.performClick()
        val request = shadowOf(top).nextStartedActivityForResult
        // Tapping the pending row starts the candidate picker for a result.
        val select = open<ProductSelectActivity>(request.intent)
        val candidates = select.findViewById<ListView>(R.id.listView)
        candidates.performItemClick(null, 0, 0)
        // Cancelling the confirmation must leave the picker open.
        pressDialog(R.id.cancelButton)
        assertFalse(select.isFinishing)
        candidates.performItemClick(null, 0, 0)
        pressDialog()
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        // The picker's result is handed back to the top screen by hand, and sync then sends the
        // pick to the backend.
        shadowOf(top).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(select).resultIntent)
        sync()
        // The first candidate is product 1003, so the pending ownership now points at it.
        assertEquals(1003L, serverOwnership(pending)!!.getLong("product_id"))

        /** Picks `choice` in the sort/filter side sheet. */
        fun sheet(choice: String) {
            tabs.requireView().findViewById<View>(R.id.top_bar_sort_view).performClick()
            TestServer.waitUntil { tabs.childFragmentManager.fragments.any { it is TopFilterMenuFragment } }
            tabs.childFragmentManager.fragments.filterIsInstance<TopFilterMenuFragment>().single().requireView().find(choice)!!.performClick()
        }
        sheet("メーカー別") // regroups the list by maker
        TestServer.waitUntil { row("ミナモ電機 (2)") != null } // the maker group's bar
        sheet("キッチン家電") // the category filter
        // The category filter keeps the kettle row and drops the other category's product.
        TestServer.waitUntil { row("電気ケトル") != null && row("空気清浄機") == null }
        sheet("ガス機器") // a category with nothing owned empties the list
        TestServer.waitUntil { row("電気ケトル") == null }
        assertNull(row("空気清浄機"))

        // The not-owned tab shows a grid, so rows are looked up in R.id.gridView.
        top.switchToTab("ownerships/status_not_owned")
        TestServer.waitUntil { row("ロボット掃除機", R.id.gridView) != null }
        tabs.requireView().findViewById<View>(R.id.top_bar_edit_button).performClick()
        val delete = tabs.requireView().findViewById<View>(R.id.top_bar_delete_button)
        assertFalse(delete.isEnabled) // nothing selected yet
        row("ロボット掃除機", R.id.gridView)!!.performClick()
        // Delete asks for confirmation before the selected cell is removed, and sync carries the
        // removal to the backend.
        delete.performClick()
        TestServer.waitUntil { topDialog() != null }
        pressDialog()
        sync()
        // After the deletion the backend no longer holds the wished ownership.
        assertNull(serverOwnership(wished))
    }

    @Test
    fun theOwnedRecordIsEditedWithPricePhotoBookmarkAndNoteAndEverythingReachesTheBackend() {
        val id = register(1002)
        var listed = false // the owned list has been fetched, as when the user comes from it
        OwnershipDataSet.dataSet().fetchOwnerships(OwnershipGroupKey(SafeJSONObject("""{"status":"owned"}""")),
            NetworkManager.Payload().apply { put("status", "owned") }) { listed = true }
        TestServer.waitUntil { listed }
        val detailsIntent = ProductDetailsActivity.newIntent(app, 1002, 0, id, ProductDetailsContext.ShowProduct)
        var details = open<ProductDetailsActivity>(detailsIntent)
        // The purchased-price row appears only once the details have loaded.
        TestServer.waitUntil { details.window.decorView.find(app.getString(R.string.product_details_purchased_price)) != null }
        details.tap("サクラ電機 お客様相談窓口 0120-100-200") // the maker's phone content dials its number
        assertEquals(Uri.parse("tel:0120-100-200"), shadowOf(details).nextStartedActivity.data)
        /** Opens the editor of the personal row `label`, lets `work` fill it, and hands its result back. */
        fun edit(label: Int, close: String = "Back", work: (Activity) -> Unit) {
            details.tap(app.getString(label))
            val request = shadowOf(details).nextStartedActivityForResult
            val screen = open<Activity>(request.intent)
            work(screen)
            // close is the label of the button that ends the editor, Back by default.
            screen.tap(close)
            // The editor's result is passed back to the details screen by hand.
            shadowOf(details).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        }
        edit(R.string.product_details_purchased_price) { price ->
            "1980".forEach { price.tap(it.toString()) }
            price.tap(app.getString(R.string.ownership_tax_included_label))
        }
        // DatePicker months are zero-based, so 0 is January, which matches the 2026-01-15 checked
        // below.
        edit(R.string.product_details_purchased_date) { it.findViewById<DatePicker>(R.id.datePicker).updateDate(2026, 0, 15) }
        edit(R.string.product_details_photos) { photos ->
            val list = photos.findViewById<ListView>(R.id.photoListView)
            // Tapping row 1 brings up the menu from which the gallery choice is picked.
            list.adapter.getView(1, null, list).performClick()
            pickItem(app.getString(R.string.ownership_photolist_choose_gallery))
            val pick = shadowOf(photos).nextStartedActivityForResult
            // A real 40 by 30 JPEG is written to the cache so that the gallery result points at a
            // readable file.
            val jpeg = File(app.cacheDir, "receipt.jpg").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", it) }
            shadowOf(photos).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg)))
        }
        edit(R.string.product_details_favorites) { marks ->
            marks.tap(app.getString(R.string.ownership_bookmark_edit_add_bookmark))
            val request = shadowOf(marks).nextStartedActivityForResult
            val editor = open<OwnershipBookmarkEditActivity>(request.intent)
            editor.findViewById<EditText>(R.id.urlEditText).setText("example.com/kettle") // no scheme: the list puts http:// before it
            editor.findViewById<EditText>(R.id.titleEditText).setText("Kettle FAQ")
            // Back ends the bookmark editor, and its result goes to the bookmark list.
            editor.onBackPressed()
            shadowOf(marks).receiveResult(request.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        }
        edit(R.string.product_details_notes) { it.findViewById<EditText>(R.id.editText).setText("Descaled in March") }
        edit(R.string.product_details_status) { it.findViewById<ListView>(R.id.listView).performItemClick(null, 5, 0) } // row 0 is the caption: 5 is rental
        edit(R.string.product_details_line, "OK") { input -> // picks one of the offered lines
            val lines = input.findViewById<ListView>(R.id.listView)
            // The line row is found by the value of its item; no match, or more than one, throws.
            lines.performItemClick(null, (0 until lines.count).single { lines.adapter.getItem(it) == "キッチン" }, 0)
        }
        edit(R.string.product_details_line, "Cancel") { it.findViewById<EditText>(R.id.editText).setText("Garage") } // a cancelled line is dropped

        sync()
        // the service the app starts after edits uploads the photo
        Robolectric.buildIntentService(ApiCommunicationService::class.java, ApiCommunicationService.newIntent(app)).create().handleIntent()
        TestServer.waitUntil { OwnershipPhotoSet.createdPhotos.isEmpty() }
        val o = serverOwnership(id)!!
        assertEquals(1980L, o.getLong("purchased_price"))
        assertTrue(o.getBoolean("tax_included"))
        // startsWith lets the backend's date carry a time part after the day.
        assertTrue(o.getString("purchased_on"), o.getString("purchased_on").startsWith("2026-01-15"))
        assertEquals("http://example.com/kettle", o.getJSONArray("bookmarks").getJSONObject(0).getString("url"))
        assertEquals("Descaled in March", o.getString("note"))
        // The uploaded photo is the first one, and the backend types it as primary.
        assertEquals("primary", o.getJSONArray("photos").getJSONObject(0).getString("type"))
        assertEquals("rental", o.getString("status"))
        assertEquals("キッチン", o.getString("line"))

        edit(R.string.product_details_purchased_price) { it.tap(app.getString(R.string.button_delete)) } // an emptied price is removed
        sync()
        // A removed price shows as the key being absent, not as a zero value.
        assertFalse(serverOwnership(id)!!.has("purchased_price"))

        // opened again, the product shows the uploaded photo; its full-size view's menu deletes it
        details = open(detailsIntent)
        // The count row reads 1 once the reopened details include the uploaded photo.
        TestServer.waitUntil { details.window.decorView.find(app.getString(R.string.product_details_photo_count, "1")) != null }
        edit(R.string.product_details_photos) { photos ->
            val list = photos.findViewById<ListView>(R.id.photoListView)
            list.adapter.getView(1, null, list).performClick()
            val request = shadowOf(photos).nextStartedActivityForResult
            val full = open<PhotoExtractActivity>(request.intent)
            // The full-size screen's menu offers the delete choice picked next.
            full.tap("Menu")
            pickItem(app.getString(R.string.ownership_photolist_delete_photo))
            shadowOf(photos).receiveResult(request.intent, shadowOf(full).resultCode, shadowOf(full).resultIntent)
        }
        // The deletion goes through the same service, and the wait holds until deletedPhotos is
        // empty.
        Robolectric.buildIntentService(ApiCommunicationService::class.java, ApiCommunicationService.newIntent(app)).create().handleIntent()
        TestServer.waitUntil { OwnershipPhotoSet.deletedPhotos.isEmpty() }
        assertEquals(0, serverOwnership(id)!!.getJSONArray("photos").length())
    }

    @Test
    fun aChannelsOwnedScreenListsOnlyThatChannelsProductsAndAnUnknownScreenIsRefused() {
        register(1002) // kitchen
        register(1004) // air conditioning
        val from = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        // An unknown screen name under a known channel: hookTorisetsuUrl still returns true and
        // shows a refusal, but starts nothing.
        assertTrue(UrlHandler(from).hookTorisetsuUrl(Uri.parse("biz.torisetsu.app://channels/kitchen/ownerships/nowhere")))
        awaitOkDialog() // the refusal, not the progress dialog
        assertNull(shadowOf(from).nextStartedActivity)

        // A known screen name opens OwnershipListActivity limited to that channel.
        UrlHandler(from).hookTorisetsuUrl(Uri.parse("biz.torisetsu.app://channels/kitchen/ownerships/owned"))
        TestServer.waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        val screen = open<OwnershipListActivity>(shadowOf(from).nextStartedActivity)
        val rows = screen.findViewById<RecyclerView>(R.id.listView)
        fun shows(name: String): Boolean {
            rows.measure(0, 0)
            rows.layout(0, 0, 1000, 4000)
            return (0 until rows.childCount).any { rows.getChildAt(it).find(name) != null }
        }
        TestServer.waitUntil { shows("電気ケトル") }
        // The product registered as 1004 belongs to another channel and must not appear.
        assertFalse(shows("空気清浄機"))
    }
}
