// Stand-in for the PDF library's Global (com.radaee.pdf), which no registry serves. The documents are read by the
// served Apache PDFBox, which needs no set-up; no licence key is made or activated here.
package com.radaee.pdf;

import android.content.Context;

public class Global {
    public static boolean debug_mode;

    public static void Init(Context context) {
    }
}
