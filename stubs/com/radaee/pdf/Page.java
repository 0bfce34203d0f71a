// Plain stand-in for the commercial renderer's Page that lets the reader run here: it reads the
// page's link annotations through PDFBox and "renders" the page as its plain white area.
//
// Page coordinates are those of the page as shown: origin at its bottom-left corner, x to the
// right, y up, in PDF points, over GetPageWidth x GetPageHeight of the Document. They are turned
// back into PDF user space (crop box offset and /Rotate undone) for the annotation hit test.
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class Page {
    private final Document mOwner;
    private PDPage mPage;
    private List<PDAnnotation> mAnnots;
    private final float mLeft, mBottom, mBoxW, mBoxH;
    private final int mRotate;
    final float mWidth, mHeight;

    Page(Document owner, PDPage page, PDRectangle box, int rotate) {
        mOwner = owner;
        mPage = page;
        mLeft = box.getLowerLeftX();
        mBottom = box.getLowerLeftY();
        mBoxW = box.getWidth();
        mBoxH = box.getHeight();
        mRotate = ((rotate % 360) + 360) % 360;
        boolean turned = mRotate == 90 || mRotate == 270;
        mWidth = turned ? mBoxH : mBoxW;
        mHeight = turned ? mBoxW : mBoxH;
    }

    /** Loads the page's annotations. */
    public void ObjsStart() {
        if (mAnnots != null || mPage == null)
            return;
        synchronized (mOwner) {
            try {
                mAnnots = mPage.getAnnotations();
            } catch (IOException e) {
                mAnnots = Collections.emptyList();
            }
        }
    }

    /** Number of annotations of every kind on the page. */
    public int GetAnnotCount() {
        ObjsStart();
        return mAnnots == null ? 0 : mAnnots.size();
    }

    /**
     * The link annotation whose rectangle holds the page point (x, y), or null. Where links
     * overlap, the one drawn last (on top) wins.
     */
    public Annotation GetAnnotFromPoint(float x, float y) {
        ObjsStart();
        if (mAnnots == null)
            return null;
        float ux, uy;   // the point in PDF user space
        switch (mRotate) {
            case 90:  ux = mLeft + mBoxW - y; uy = mBottom + x;         break;
            case 180: ux = mLeft + mBoxW - x; uy = mBottom + mBoxH - y; break;
            case 270: ux = mLeft + y;         uy = mBottom + mBoxH - x; break;
            default:  ux = mLeft + x;         uy = mBottom + y;         break;
        }
        for (int i = mAnnots.size() - 1; i >= 0; i--) {
            PDAnnotation annot = mAnnots.get(i);
            if (!(annot instanceof PDAnnotationLink))
                continue;
            PDRectangle r = annot.getRectangle();
            if (r == null)
                continue;
            float x0 = Math.min(r.getLowerLeftX(), r.getUpperRightX());
            float x1 = Math.max(r.getLowerLeftX(), r.getUpperRightX());
            float y0 = Math.min(r.getLowerLeftY(), r.getUpperRightY());
            float y1 = Math.max(r.getLowerLeftY(), r.getUpperRightY());
            if (ux >= x0 && ux <= x1 && uy >= y0 && uy <= y1)
                return new Annotation((PDAnnotationLink) annot);
        }
        return null;
    }

    /** The manual holds no embedded thumbnails, so this always asks the caller to render. */
    public boolean RenderThumb(Bitmap bmp) {
        return false;
    }

    /** Draws the page plainly, as its white area placed on the bitmap through the matrix. */
    public boolean RenderToBmp(Bitmap bmp, Matrix mat) {
        if (bmp == null || mat == null || !bmp.isMutable())
            return false;
        float x0 = mat.tx, x1 = mat.sx * mWidth + mat.tx;
        float y0 = mat.ty, y1 = mat.sy * mHeight + mat.ty;
        Paint paint = new Paint();
        paint.setARGB(255, 255, 255, 255);
        new Canvas(bmp).drawRect(Math.min(x0, x1), Math.min(y0, y1),
                Math.max(x0, x1), Math.max(y0, y1), paint);
        return true;
    }

    /** Rendering is done within RenderToBmp. */
    public boolean RenderIsFinished() {
        return true;
    }

    public void Close() {
        mPage = null;
        mAnnots = null;
    }

    /** A link annotation of the page. */
    public static class Annotation {
        private final PDAnnotationLink mLink;

        Annotation(PDAnnotationLink link) {
            mLink = link;
        }

        /** The URI of the link's URI action, or null when its action is not a URI action. */
        public String GetURI() {
            PDAction action = mLink.getAction();
            return action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
        }
    }
}
