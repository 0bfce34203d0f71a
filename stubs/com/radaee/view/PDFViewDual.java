// Plain stand-in for the commercial renderer's PDFViewDual that lets the reader run here: it
// shows one page at a time like PDFView, whatever layout it is given.
package com.radaee.view;

import android.content.Context;

public class PDFViewDual extends PDFView {

    public PDFViewDual(Context context) {
        super(context);
    }

    /** The stand-in lays out single pages whatever the flags say. */
    public void vSetLayoutPara(boolean[] verticals, boolean[] horizontals, boolean rtol) {
    }
}
