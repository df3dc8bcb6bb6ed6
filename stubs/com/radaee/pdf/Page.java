// Stand-in for the PDF library's Page (com.radaee.pdf), which no registry serves: only the annotation type that
// the layout listener names.
package com.radaee.pdf;

public class Page {
    public static class Annotation {
    }
}
