// Stand-in for the PDF library's Document (com.radaee.pdf), which no registry serves: opens a PDF file, counts its
// pages, walks its outline and gives a page's text, handing on to the served Apache PDFBox.
package com.radaee.pdf;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.IOException;

public class Document {
    private PDDocument doc;

    /** 0 when the file opened, -1 for a wrong password, -2 when it can't be read as a PDF. */
    public int Open(String path, String password) {
        Close();
        try {
            doc = Loader.loadPDF(new File(path), password);
            return 0;
        } catch (InvalidPasswordException e) {
            return -1;
        } catch (IOException e) {
            return -2;
        }
    }

    public void Close() {
        if (doc == null) return;
        try {
            doc.close();
        } catch (IOException ignored) {
        }
        doc = null;
    }

    public int GetPageCount() {
        return doc == null ? 0 : doc.getNumberOfPages();
    }

    /** The first top-level outline entry, or null when the document has none. */
    public Outline GetOutlines() {
        PDDocumentOutline outline = doc == null ? null : doc.getDocumentCatalog().getDocumentOutline();
        return outline == null ? null : wrap(outline.getFirstChild());
    }

    /** The text of the 0-based page pageno. */
    public String GetPageText(int pageno) {
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(pageno + 1);
            stripper.setEndPage(pageno + 1);
            return stripper.getText(doc);
        } catch (IOException e) {
            return "";
        }
    }

    private Outline wrap(PDOutlineItem item) {
        return item == null ? null : new Outline(item);
    }

    public class Outline {
        private final PDOutlineItem item;

        Outline(PDOutlineItem item) {
            this.item = item;
        }

        public String GetTitle() {
            String title = item.getTitle();
            return title == null ? "" : title;
        }

        /** The 0-based page the entry points at, or -1 when it points at none. */
        public int GetDest() {
            try {
                PDPage page = item.findDestinationPage(doc);
                return page == null ? -1 : doc.getPages().indexOf(page);
            } catch (IOException e) {
                return -1;
            }
        }

        public Outline GetChild() {
            return wrap(item.getFirstChild());
        }

        public Outline GetNext() {
            return wrap(item.getNextSibling());
        }
    }
}
