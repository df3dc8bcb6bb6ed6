// Stand-in for the PDF library's ILayoutView (com.radaee.view), which no registry serves: the page type and the
// listener that PDFLayoutView reports to.
package com.radaee.view;

import android.graphics.Canvas;

import com.radaee.pdf.Page;

public interface ILayoutView {
    interface IVPage {
    }

    interface PDFLayoutListener {
        void OnPDFPageModified(int pageno);
        void OnPDFPageChanged(int pageno);
        void OnPDFAnnotTapped(int pageno, Page.Annotation annot);
        void OnPDFBlankTapped(int pageno);
        void OnPDFSelectEnd(String text);
        void OnPDFOpenURI(String uri);
        void OnPDFOpenJS(String js);
        void OnPDFOpenMovie(String path);
        void OnPDFOpenSound(int[] paras, String path);
        void OnPDFOpenAttachment(String path);
        void OnPDFOpen3D(String path);
        void OnPDFOpenRendition(String path);
        void OnPDFZoomStart();
        void OnPDFZoomEnd();
        boolean OnPDFDoubleTapped(int pageno, float x, float y);
        void OnPDFLongPressed(int pageno, float x, float y);
        void OnPDFSearchFinished(boolean found);
        void OnPDFPageDisplayed(Canvas canvas, IVPage vpage);
        void OnPDFPageRendered(IVPage vpage);
    }
}
