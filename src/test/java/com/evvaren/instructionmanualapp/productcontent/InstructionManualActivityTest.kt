package com.evvaren.instructionmanualapp.productcontent

import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstructionManualActivityTest {
    private val texts = listOf("Setup: plug in the filter", "Cleaning the tank", "Replacing the filter")

    /** A cached manual of three pages, one outline entry a page. */
    private fun cacheManual(url: String): String {
        val json = """{"id":7,"name":"Manual","type":"pdf","priority":0,"url":"$url"}"""
        val path = ProductContent(SafeJSONObject(json)).cachedPath(url)
        File(path).parentFile!!.mkdirs()
        PDDocument().use { doc ->
            val outline = PDDocumentOutline()
            doc.documentCatalog.documentOutline = outline
            texts.forEachIndexed { i, text ->
                val page = PDPage()
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    it.beginText()
                    it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                    it.newLineAtOffset(50f, 700f)
                    it.showText(text)
                    it.endText()
                }
                outline.addLast(PDOutlineItem().apply {
                    title = "Chapter ${i + 1}"
                    destination = PDPageFitDestination().apply { setPage(page) }
                })
            }
            doc.save(path)
        }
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
        assertEquals(1, pdfView.PDFGetCurrPage())
        assertEquals("2/3", activity.findViewById<TextView>(R.id.pageNoLabel).text.toString())

        activity.findViewById<EditText>(R.id.searchEditText).setText("filter")
        activity.findViewById<android.view.View>(R.id.searchButton).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(2, pdfView.PDFGetCurrPage())
    }
}
