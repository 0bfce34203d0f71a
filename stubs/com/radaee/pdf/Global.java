// Plain stand-in for the commercial renderer's Global class that lets the reader run here:
// the renderer needs no native set-up and leaves no temporary files, so both calls do nothing.
package com.radaee.pdf;

import android.content.Context;

public class Global {
    /** Nothing to load: the document work is done by PDFBox. */
    public static void Init(Context context) {
    }

    /** Nothing to remove: the stand-in writes no temporary files. */
    public static void RemoveTmp() {
    }
}
