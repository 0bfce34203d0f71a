// Plain stand-in for the commercial renderer's PDFView that lets the reader run here: it shows
// the current page as a plain white rectangle at the current scale, maps view points to page
// points, and turns taps and swipes into the listener's calls and page turns. It does not animate.
//
// The page's top-left corner sits at view point (mOffX, mOffY) and one PDF point takes mScale
// pixels, so page point (px, py) (origin at the page's bottom left, y up) is drawn at
// (mOffX + px * mScale, mOffY + (pageHeight - py) * mScale).
package com.radaee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.radaee.pdf.Document;

public abstract class PDFView {
    /** The maximum scale is this multiple of the scale at which the page fits the window. */
    private static final float MAX_ZOOM = 4f;

    /** A page and a point on it in page coordinates (origin at the page's bottom left). */
    public class PDFPos {
        public int pageno;
        public float x;
        public float y;
    }

    /** Receives what happens in the view. */
    public interface PDFViewListener {
        void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage);
        void OnPDFPosChanged(PDFPos pos);
        void OnPDFSelecting(Canvas canvas, int[] rect1, int[] rect2);
        boolean OnPDFSingleTapped(float x, float y);
        void OnPDFFound(boolean found);
        boolean OnPDFDoubleTapped(float x, float y);
        void OnPDFInvalidate(boolean post);
        void OnPDFLongPressed(float x, float y);
        void OnPDFShowPressed(float x, float y);
        void OnPDFSelectEnd();
    }

    private final GestureDetector mGesture;
    private final int mTouchSlop;
    private final Paint mPagePaint = new Paint();
    private final Paint mEdgePaint = new Paint();
    private Document mDoc;
    private PDFViewListener mListener;
    private int mBackColor;
    private int mW, mH;
    private int mPage;
    private float mScale;
    private boolean mFit = true;      // the scale follows the fit scale of the page and window
    private float mOffX, mOffY;
    private float mDownX, mDownY;
    private boolean mTurned;          // the current gesture has already turned the page

    protected PDFView(Context context) {
        mPagePaint.setARGB(255, 255, 255, 255);
        mEdgePaint.setARGB(255, 128, 128, 128);
        mEdgePaint.setStyle(Paint.Style.STROKE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return mListener != null && mListener.OnPDFSingleTapped(e.getX(), e.getY());
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return mListener != null && mListener.OnPDFDoubleTapped(e.getX(), e.getY());
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mListener != null)
                    mListener.OnPDFLongPressed(e.getX(), e.getY());
            }

            @Override
            public void onShowPress(MotionEvent e) {
                if (mListener != null)
                    mListener.OnPDFShowPressed(e.getX(), e.getY());
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                float dx = e1 == null ? vx : e2.getX() - e1.getX();
                float dy = e1 == null ? vy : e2.getY() - e1.getY();
                return swipe(dx, dy, 0);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    public void vOpen(Document doc, int pageGap, int backColor, PDFViewListener listener) {
        mDoc = doc;
        mBackColor = backColor;
        mListener = listener;
        mPage = 0;
        mFit = true;
        layoutPage();
    }

    /** Lets go of the document and listener; the document itself stays open for its owner. */
    public void vClose() {
        mDoc = null;
        mListener = null;
    }

    /** The window has a new size: the scale is kept within the new range and the page centred. */
    public void vResize(int w, int h) {
        mW = w;
        mH = h;
        layoutPage();
    }

    /** Fills the background and draws the current page as a white rectangle with a grey edge. */
    public void vDraw(Canvas canvas) {
        if (canvas == null)
            return;
        canvas.drawColor(mBackColor);
        if (pageCount() > 0 && mScale > 0) {
            canvas.drawRect(mOffX, mOffY, mOffX + pageW() * mScale, mOffY + pageH() * mScale, mPagePaint);
            canvas.drawRect(mOffX, mOffY, mOffX + pageW() * mScale, mOffY + pageH() * mScale, mEdgePaint);
        }
    }

    /** Nothing to advance: the stand-in does not animate. */
    public void vComputeScroll() {
    }

    public int vGetWinW() {
        return mW;
    }

    public int vGetWinH() {
        return mH;
    }

    public float vGetScale() {
        return mScale;
    }

    /** The scale at which the current page fits the window (1 before the view has a size). */
    public float vGetMinScale() {
        float pw = pageW(), ph = pageH();
        if (mW <= 0 || mH <= 0 || pw <= 0 || ph <= 0)
            return 1;
        return Math.min(mW / pw, mH / ph);
    }

    public float vGetMaxScale() {
        return vGetMinScale() * MAX_ZOOM;
    }

    /**
     * Sets the scale, keeping view point (fx, fy) on the same page point. A scale of 0 or below
     * means the fit scale; others are clamped to [min, max]. A change is reported as a new position.
     */
    public void vSetScale(float scale, float fx, float fy) {
        mFit = scale <= 0;
        float old = mScale;
        mScale = mFit ? vGetMinScale() : Math.max(vGetMinScale(), Math.min(vGetMaxScale(), scale));
        if (mScale == old)
            return;
        if (old > 0) {
            mOffX = fx - (fx - mOffX) * mScale / old;
            mOffY = fy - (fy - mOffY) * mScale / old;
        } else {
            centre();
        }
        report();
    }

    /** True: the stand-in never animates, so it is never moving. */
    public boolean vMovingFinished() {
        return true;
    }

    /** Shows page pageno (clamped to the document), centred; a change of page is reported. */
    public void vGotoPage(int pageno) {
        int page = clampPage(pageno);
        if (page == mPage)
            return;
        mPage = page;
        layoutPage();
        report();
    }

    /** Shows pos's page (clamped) with its page point (pos.x, pos.y) at view point (x, y). */
    public void vSetPos(PDFPos pos, float x, float y) {
        if (pos == null)
            return;
        int page = clampPage(pos.pageno);
        if (page != mPage) {
            mPage = page;
            layoutPage();
        }
        mOffX = x - pos.x * mScale;
        mOffY = y - (pageH() - pos.y) * mScale;
        report();
    }

    /** The page under view point (x, y) and that point in page coordinates (origin bottom left). */
    public PDFPos vGetPos(int x, int y) {
        PDFPos pos = new PDFPos();
        pos.pageno = mPage;
        if (mScale > 0) {
            pos.x = (x - mOffX) / mScale;
            pos.y = pageH() - (y - mOffY) / mScale;
        }
        return pos;
    }

    /**
     * Hands the event to the gesture detector: a confirmed single tap, a double tap, a long press
     * and a show press go to the listener; a mainly horizontal fling, or a slower swipe over a
     * quarter of the window, turns to the next page (right to left) or the previous one. The
     * position is also reported when a gesture starts and when it ends, as a scrolling view
     * reports where it is; this lets a listener finish work it left for the next position report.
     */
    public boolean vTouchEvent(MotionEvent event) {
        if (mDoc == null || event == null)
            return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
            mTurned = false;
            report();
        }
        mGesture.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (action == MotionEvent.ACTION_UP)
                swipe(event.getX() - mDownX, event.getY() - mDownY, Math.max(mTouchSlop, mW / 4f));
            if (!mTurned)
                report();
        }
        return true;
    }

    /** Turns the page for a mainly horizontal move (dx, dy) longer than minDistance. */
    private boolean swipe(float dx, float dy, float minDistance) {
        if (mTurned || Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) <= minDistance)
            return false;
        mTurned = true;
        vGotoPage(dx < 0 ? mPage + 1 : mPage - 1);
        return true;
    }

    /** Fits the scale to the current page if it follows the fit, else clamps it; centres the page. */
    private void layoutPage() {
        float min = vGetMinScale();
        mScale = mFit || mScale <= 0 ? min : Math.max(min, Math.min(vGetMaxScale(), mScale));
        centre();
    }

    private void centre() {
        mOffX = (mW - pageW() * mScale) / 2;
        mOffY = (mH - pageH() * mScale) / 2;
    }

    /** Tells the listener the position at the window's centre and asks for a redraw. */
    private void report() {
        PDFViewListener listener = mListener;
        if (listener == null)
            return;
        listener.OnPDFPosChanged(vGetPos(mW / 2, mH / 2));
        listener.OnPDFInvalidate(false);
    }

    private int pageCount() {
        return mDoc == null ? 0 : mDoc.GetPageCount();
    }

    private int clampPage(int pageno) {
        return Math.max(0, Math.min(pageCount() - 1, pageno));
    }

    private float pageW() {
        return mDoc == null ? 0 : mDoc.GetPageWidth(mPage);
    }

    private float pageH() {
        return mDoc == null ? 0 : mDoc.GetPageHeight(mPage);
    }
}
