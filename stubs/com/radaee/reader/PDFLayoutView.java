// Stand-in for the PDF library's page view (com.radaee.reader), which no registry serves: it holds the open
// Document, moves between its pages and searches the pages' text (through PDFBox), reporting to the listener.
// A page renderer is not rebuilt: the view draws the current page number only.
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.ILayoutView;

import java.util.Locale;

public class PDFLayoutView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Document doc;
    private ILayoutView.PDFLayoutListener listener;
    private int currPage;
    private String findText;
    private boolean matchCase;
    private boolean wholeWord;
    private int[] matchCounts;
    private int findPage;
    private int findIndex;

    public PDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(48);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void PDFOpen(Document doc, ILayoutView.PDFLayoutListener listener) {
        this.doc = doc;
        this.listener = listener;
        currPage = 0;
        findText = null;
        invalidate();
        post(() -> listener.OnPDFPageChanged(currPage));
    }

    public int PDFGetCurrPage() {
        return currPage;
    }

    public void PDFGotoPage(int pageno) {
        if (doc == null || pageno < 0 || pageno >= doc.GetPageCount()) return;
        currPage = pageno;
        invalidate();
        listener.OnPDFPageChanged(pageno);
    }

    public void PDFFindStart(String text, boolean matchCase, boolean wholeWord) {
        findText = text;
        this.matchCase = matchCase;
        this.wholeWord = wholeWord;
        matchCounts = doc == null ? null : new int[doc.GetPageCount()];
        if (matchCounts != null) java.util.Arrays.fill(matchCounts, -1);
        findPage = -1;
    }

    /** Moves to the next match (dir 1) or the previous one (dir -1), starting from the current page. */
    public void PDFFind(int dir) {
        if (matchCounts == null || findText == null || findText.isEmpty()) return;
        int page = findPage < 0 ? currPage : findPage;
        int index = findPage < 0 ? (dir > 0 ? -1 : Integer.MAX_VALUE) : findIndex;
        for (; page >= 0 && page < matchCounts.length; page += dir) {
            int matches = countMatches(page);
            int next = Math.min(index, matches) + dir;
            if (next >= 0 && next < matches) {
                findPage = page;
                findIndex = next;
                if (page != currPage) PDFGotoPage(page);
                listener.OnPDFSearchFinished(true);
                return;
            }
            index = dir > 0 ? -1 : Integer.MAX_VALUE;
        }
        listener.OnPDFSearchFinished(false);
    }

    private int countMatches(int page) {
        if (matchCounts[page] >= 0) return matchCounts[page];
        String text = doc.GetPageText(page);
        String word = findText;
        if (!matchCase) {
            text = text.toLowerCase(Locale.ROOT);
            word = word.toLowerCase(Locale.ROOT);
        }
        int count = 0;
        for (int at = text.indexOf(word); at >= 0; at = text.indexOf(word, at + 1)) {
            int end = at + word.length();
            if (!wholeWord || ((at == 0 || !Character.isLetterOrDigit(text.charAt(at - 1)))
                    && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end))))) count++;
        }
        return matchCounts[page] = count;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (doc == null) return;
        canvas.drawText((currPage + 1) + " / " + doc.GetPageCount(), getWidth() / 2f, getHeight() / 2f, paint);
    }
}
