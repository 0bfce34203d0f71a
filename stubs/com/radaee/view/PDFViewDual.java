// Plain stand-in for the commercial renderer's PDFViewDual that lets the reader run here: it
// keeps the layout settings it is given and shows one page at a time like PDFView.
package com.radaee.view;

import android.content.Context;

public class PDFViewDual extends PDFView {
    private boolean[] mVerticals;
    private boolean[] mHorizontals;
    private boolean mRtoL;

    public PDFViewDual(Context context) {
        super(context);
    }

    /** Stores the layout flags; the stand-in lays out single pages whatever they say. */
    public void vSetLayoutPara(boolean[] verticals, boolean[] horizontals, boolean rtol) {
        mVerticals = verticals;
        mHorizontals = horizontals;
        mRtoL = rtol;
    }
}
