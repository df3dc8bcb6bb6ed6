/*
 * Opens manuals in InstructionManualActivity and a product page in WebContentActivity under
 * Robolectric. The first test writes a three-page PDF with PDFBox to the path that ProductContent
 * gives for its URL, so the activity reads it from the cache. The second test has JobsBackend
 * serve the file, bookmarks a page, clears the PDF cache through CacheSettingsActivity and opens a
 * manual the server no longer serves. The third checks the loaded address and that a tel: link
 * starts a dial intent. PDFGetCurrPage is zero-based, while the page label counts from one.
 */
package com.evvaren.instructionmanualapp.productcontent

import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.TestServer
import com.evvaren.instructionmanualapp.jobs.JobsBackend
import com.evvaren.instructionmanualapp.jobs.pressDialog
import com.evvaren.instructionmanualapp.jobs.tap
import com.evvaren.instructionmanualapp.settings.CacheSettingsActivity
import android.content.Intent
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import com.evvaren.instructionmanualapp.jobs.topDialog
import com.evvaren.instructionmanualapp.model.ProductContent
import com.radaee.reader.PDFLayoutView
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstructionManualActivityTest {
    /**
     * Pages one and three contain "filter" and page two does not, so a search started on index 1
     * lands on index 2.
     */
    private val texts = listOf("Setup: plug in the filter", "Cleaning the tank", "Replacing the filter")

    /** A cached manual of three pages, one outline entry a page. */
    private fun cacheManual(url: String): String {
        val json = """{"id":7,"name":"Manual","type":"pdf","priority":0,"url":"$url"}"""
        // The file is written where ProductContent looks for this URL, so the activity finds the
        // manual already cached.
        val path = ProductContent(SafeJSONObject(json)).cachedPath(url)
        File(path).parentFile!!.mkdirs()
        // use closes the document after it is saved.
        PDDocument().use { doc ->
            val outline = PDDocumentOutline()
            doc.documentCatalog.documentOutline = outline
            texts.forEachIndexed { i, text ->
                val page = PDPage()
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    it.beginText()
                    it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                    // Places the text 50 points from the left and 700 up from the bottom of
                    // PDFBox's default page size.
                    it.newLineAtOffset(50f, 700f)
                    it.showText(text)
                    it.endText()
                }
                // Each outline entry fits its own page, giving three entries titled Chapter 1 to
                // Chapter 3 in page order.
                outline.addLast(PDOutlineItem().apply {
                    title = "Chapter ${i + 1}"
                    destination = PDPageFitDestination().apply { setPage(page) }
                })
            }
            doc.save(path)
        }
        // The same JSON is returned, so the intent describes the manual that was just cached.
        return json
    }

    @Test
    fun aCachedManualOpensWithItsOutlineAndPagesAndSearchFindsText() {
        val url = ApplicationData.serverRootURL() + "manuals/7.pdf"
        val intent = InstructionManualActivity.newIntentFromWeb(RuntimeEnvironment.getApplication(), cacheManual(url), 1, url)
        val activity = Robolectric.buildActivity(InstructionManualActivity::class.java, intent).setup().get()
        val pdfView = activity.findViewById<PDFLayoutView>(R.id.contentsView)

        val outline = activity.findViewById<ListView>(R.id.outlineListView).adapter
        assertEquals(3, outline.count)
        assertEquals("Chapter 3", (outline.getItem(2) as InstructionManualActivity.PDFOutlineItem).title)

        activity.findViewById<android.view.View>(R.id.nextButton).performClick()
        // Next moves from index 0 to 1, which the label shows one-based as 2/3.
        assertEquals(1, pdfView.PDFGetCurrPage())
        assertEquals("2/3", activity.findViewById<TextView>(R.id.pageNoLabel).text.toString())

        activity.findViewById<EditText>(R.id.searchEditText).setText("filter")
        activity.findViewById<android.view.View>(R.id.searchButton).performClick()
        // Runs what the search posted to the main looper before the page is read.
        ShadowLooper.idleMainLooper()
        assertEquals(2, pdfView.PDFGetCurrPage())
    }

    @Test
    fun aManualIsDownloadedFromTheServerAndBookmarked_aWithdrawnOneIsNotCached() {
        // Created inside try, so finally stops it even when an assertion fails.
        val backend = JobsBackend()
        try {
            val app = RuntimeEnvironment.getApplication()
            val url = ApplicationData.serverRootURL() + "manuals/1003.pdf"
            val json = """{"id":10031,"name":"AC-2825","type":"pdf","priority":1,"url":"$url"}"""
            val activity = Robolectric.buildActivity(InstructionManualActivity::class.java,
                InstructionManualActivity.newIntentFromWeb(app, json, 1003, url)).setup().get()
            // Three outline entries show that the download finished and the PDF opened.
            TestServer.waitUntil { activity.findViewById<ListView>(R.id.outlineListView).adapter.count == 3 }
            activity.findViewById<android.view.View>(R.id.nextButton).performClick()
            // Bookmarks the current page, index 1 after next; the dialog confirms it.
            activity.findViewById<android.view.View>(R.id.appendButton).performClick()
            pressDialog()
            val bookmarks = activity.findViewById<ListView>(R.id.bookmarkListView).adapter
            assertEquals(1, bookmarks.count)
            // pageNo holds the zero-based index, 1 for the second page.
            assertEquals(1, (bookmarks.getItem(0) as InstructionManualActivity.PDFOutlineItem).pageNo)

            // Settings > cache: deleting the PDF cache removes the downloaded manual.
            val cache = Robolectric.buildActivity(CacheSettingsActivity::class.java, CacheSettingsActivity.newIntent(app)).setup().get()
            // Deleting the PDF cache must also remove this downloaded manual.
            cache.tap(app.getString(R.string.item_delete_cache))
            pressDialog()
            assertFalse(ProductContent(SafeJSONObject(json)).cacheExists(url))

            // The server does not serve this manual, so an error dialog opens and nothing may be
            // left in the cache.
            val gone = ApplicationData.serverRootURL() + "manuals/9999.pdf"
            val goneJson = """{"id":99991,"name":"Gone","type":"pdf","priority":1,"url":"$gone"}"""
            Robolectric.buildActivity(InstructionManualActivity::class.java,
                InstructionManualActivity.newIntentFromWeb(app, goneJson, 9999, gone)).setup()
            TestServer.waitUntil { topDialog() != null }
            assertFalse(ProductContent(SafeJSONObject(goneJson)).cacheExists(gone))
        } finally {
            backend.stop()
        }
    }

    @Test
    fun webContentOpensItsPageAndAPhoneLinkDials() {
        val app = RuntimeEnvironment.getApplication()
        val url = ApplicationData.serverRootURL() + "site/products/1003"
        val content = ProductContent(SafeJSONObject("""{"id":10032,"name":"Product page","type":"web","priority":2,"url":"$url"}"""))
        val activity = Robolectric.buildActivity(WebContentActivity::class.java, WebContentActivity.newIntentForContent(app, content, 1003)).setup().get()
        val web = activity.findViewById<WebView>(R.id.webContentView)
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // Drains intents started while the page opened, so the next one read comes from the link.
        while (shadowOf(app).nextStartedActivity != null) { }
        // A true return keeps the WebView from loading the tel: link, and the activity starts a
        // dial intent instead.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "tel:0120000000"))
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)
    }
}
