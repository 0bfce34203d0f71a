package nz.co.talvavio.ui.main;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;
import com.radaee.view.PDFViewDual;

import nz.co.talvavio.core.AEApplication;
import nz.co.talvavio.core.AEConstants;
import nz.co.talvavio.ui.AEMainActivity;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Subclass of {@link View} that handles page changes and initialises the {@link PDFView} which is
 * responsible for rendering and handling user input on the page.
 */
public class AEReaderController extends View implements PDFView.PDFViewListener {
    /** Indicates the current page **/
    private int mCurrentPage            = 0;
    
    /**
     * Page recorded before a rescale starts, so the settle handler in OnPDFPosChanged can tell
     * whether the zoom moved the view to another page.
     */
    private int mTempCurrentPage;
    
    /** Radaee Document **/
    private Document mDocument;

    /** Reference to the Radaee {@link PDFView} class **/
    private PDFView mPDFView;

    /** Set to true when the scale needs to be set after rotation **/
    private boolean mScaleChanged;

    /** Set to true when the scale needs to be after a page change **/
    private boolean mRescaleOnPageChange;

    /** Set to true when the view has been rendered for the first time **/
    private boolean mViewRendered;

    /**
     * Constructor used when inflating the view
     **/
    public AEReaderController(Context context) {
        super(context);
    }

    public AEReaderController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // open() must have run before the first draw, because mPDFView is used here without a null
        // check.
        mPDFView.vDraw(canvas);
    }

    /**
     * Used by the activity when initialising the view.
     * Opens the document in a dual page view and sets {@link AEReaderController} this instance
     * as the listener.
     *
     * @param doc    Radaee Document
     */
    public void open(Document doc) {
        if (AEApplication.isDebugging())
            JSALogUtil.currentMethod();
        
        mPDFView = new PDFViewDual(getContext());
        // This instance receives every PDFView callback, including position changes, taps and
        // invalidation requests.
        mPDFView.vOpen(doc, 4, -1, this);

        // The array holds one flag per page, and every entry starts as false.
        boolean[] paras = new boolean[doc.GetPageCount()];
        ((PDFViewDual) mPDFView).vSetLayoutPara(null, paras, false);
        mDocument = doc;
    }

    /**
     * Closes the {@link #mPDFView} and de-references it.
     */
    public void close() {
        if (mPDFView != null)
            mPDFView.vClose();
        mPDFView = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (AEApplication.isDebugging())
            JSALogUtil.currentMethod();
        
        if (mPDFView != null) {
            // The page is recorded before the resize so the view can return to it once the new
            // scale has settled.
            mTempCurrentPage = mCurrentPage;
            mPDFView.vSetScale(0, 0, 0);
            mPDFView.vResize(w, h);
            // setScale runs after vResize, so the target scale is chosen for the view's new size
            // and the current orientation.
            setScale();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Defaults to true, so events are still consumed when no PDFView is open or when the
        // PDFView throws.
        boolean ret = true;
        try {
            if (mPDFView != null)
                ret = mPDFView.vTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage) {
    }

    @Override
    public void OnPDFPosChanged(PDFView.PDFPos pos) {
        if (pos != null) {
            if (mCurrentPage != pos.pageno) {
                // The page only counts as changed once scrolling has stopped, so positions passed
                // through during a fling do not fire pageChanged.
                if (mPDFView.vMovingFinished()) {
                    mCurrentPage = pos.pageno;
                    if (AEApplication.isDebugging())
                        JSALogUtil.d("CHANGED TITLE");
                    // The hosting context must be an AEMainActivity; any other context fails the
                    // cast.
                    final AEMainActivity activity = ((AEMainActivity) getContext());
                    activity.pageChanged();

                    if (mRescaleOnPageChange) {
                        if (AEApplication.isDebugging())
                            JSALogUtil.d("RESCALE AFTER PAGE CHANGE");
                        // The flag is cleared before setScale runs. setScale then sets
                        // mScaleChanged, so the next settled position change recentres the page.
                        mRescaleOnPageChange = false;
                        mTempCurrentPage = mCurrentPage;
                        setScale();
                    }
                }
            }

            // Runs once a rescale animation has finished. If the view is still on the recorded
            // page, that page is centred; if the zoom drifted to another page, the view jumps back
            // to the recorded one.
            if (mScaleChanged) {
                if (mPDFView.vMovingFinished()) {
                    mScaleChanged = false;
                    if (mCurrentPage == mTempCurrentPage)
                        centerPage();
                    else
                        mPDFView.vGotoPage(mTempCurrentPage);
                    invalidate();
                }
            }
        }
    }

    @Override
    public void OnPDFSelecting(Canvas canvas, int[] rect1, int[] rect2) {
    }

    /**
     * called when the user taps the PDF, Opens the annotation if one exists at the location.
     *
     * @param x x coord
     * @param y y coord
     */
    @Override
    public boolean OnPDFSingleTapped(float x, float y) {
        // While the drawer is open, a tap does nothing but is still reported as handled.
        AEMainActivity activity = ((AEMainActivity) getContext());
        if (!activity.drawerIsOpen()) {
            
            //Try and open any annotation if one exists at pressed point
            PDFView.PDFPos pressedPos = mPDFView.vGetPos((int) x, (int) y);
            // Annotation lookup uses page coordinates, not view pixels.
            boolean  annotationWasClicked = activity.getAnnotations(pressedPos.x, pressedPos.y);
            if (!annotationWasClicked) {
                if (activity.getSupportActionBar().isShowing())
                    activity.getSupportActionBar().hide();
                else
                    activity.getSupportActionBar().show();
            }
        }
        return true;
    }

    @Override
    public void OnPDFFound(boolean found) {
    }

    @Override
    public boolean OnPDFDoubleTapped(float x, float y) {
        if (AEApplication.isDebugging())
            JSALogUtil.currentMethod();
        if (AEApplication.isDebugging())
            JSALogUtil.d("current page: " + mCurrentPage);
        // A double tap does not zoom freely. It reapplies the fixed scale for the current page and
        // orientation.
        mTempCurrentPage = mCurrentPage;
        setScale();
        return true;
    }

    @Override
    public void OnPDFInvalidate(boolean flush) {
        // postInvalidate can be called from any thread. invalidate must run on the UI thread.
        if (flush)
            postInvalidate();
        else
            invalidate();
    }

    @Override
    public void computeScroll() {
        // Advances the PDFView's scroll animation on each frame.
        if (mPDFView != null)
            mPDFView.vComputeScroll();
    }

    @Override
    public void OnPDFLongPressed(float x, float y) {
        if (AEApplication.isDebugging())
            JSALogUtil.currentMethod();
        if (AEApplication.isDebugging())
            JSALogUtil.d("CurrentPage: " + mCurrentPage);
    }

    @Override
    public void OnPDFShowPressed(float x, float y) {
    }

    @Override
    public void OnPDFSelectEnd() {
    }

    public PDFView getPDFView() {
        return this.mPDFView;
    }

    /**
     * Getter for the current page number.
     *
     * @return returns the int associated with the current page number.
     *         NOTE: Page number starts from 0
     */
    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Has the view been rendered?
     */
    public boolean hasViewRendered() {
        return mViewRendered;
    }

    /**
     * Public method that allows external classes to 'goto' a page.
     * RescaleOnPageChange is set to true so the scale is set once the page has changed.
     *
     * @param pageno Page number to change to.
     */
    public void goToPage(int pageno) {
        if (AEApplication.isDebugging())
            JSALogUtil.d("before page: " + mCurrentPage);
        // Set before vGotoPage, so the position callback that follows the jump applies the page's
        // scale. A jump to the page already shown changes no page, so it sets nothing.
        mRescaleOnPageChange = pageno != mCurrentPage;
        mPDFView.vGotoPage(pageno);
        invalidate();
    }

    /**
     * Method called to set the scale when a page turns or the orientation changes.
     * This method updates {@link #mViewRendered} to indicate the view has been rendered for the first time.
     */
    private void setScale() {
        if (AEApplication.isDebugging())
            JSALogUtil.currentMethod();
        
        // The first call only marks the view as rendered. Later calls also set mScaleChanged, so
        // the page is recentred after the scale animation.
        if (mViewRendered)
            mScaleChanged = true;
        
        mViewRendered = true;

        // Pages listed in LANDSCAPE_PAGENUMBERS use the minimum scale in portrait and maxScale /
        // 2.05 in landscape; all other pages use the reverse. For example, a max scale of 4.1
        // gives 2.0. vSetScale is only called when the scale differs, and any other orientation
        // leaves the scale unchanged.
        int currentOrientation = getContext().getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (AEConstants.LANDSCAPE_PAGENUMBERS.contains(mCurrentPage)) {
                if (mPDFView.vGetScale() != mPDFView.vGetMinScale())
                    mPDFView.vSetScale(mPDFView.vGetMinScale(), 0, 0);
            } else {
                if (mPDFView.vGetScale() != (mPDFView.vGetMaxScale() / 2.05f))
                    mPDFView.vSetScale(mPDFView.vGetMaxScale() / 2.05f, 0, 0);
            }
        } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (AEConstants.LANDSCAPE_PAGENUMBERS.contains(mCurrentPage)) {
                if (mPDFView.vGetScale() != mPDFView.vGetMaxScale() / 2.05f)
                    mPDFView.vSetScale(mPDFView.vGetMaxScale() / 2.05f, 0, 0);
            } else {
                if (mPDFView.vGetScale() != mPDFView.vGetMinScale()) {
                    mPDFView.vSetScale(mPDFView.vGetMinScale(), 0, 0);
                }
            }
        }
    }

    /**
     * Centers the page
     */
    private void centerPage() {
        PDFView.PDFPos pos = mPDFView.new PDFPos();
        pos.pageno = mCurrentPage;
        // This is the page centre in page units: a 600 x 800 page gives (300, 400). The centre is
        // placed at the middle of the window.
        pos.x = mDocument.GetPageWidth(mCurrentPage) / 2;
        pos.y = mDocument.GetPageHeight(mCurrentPage) / 2;
        mPDFView.vSetPos(pos, mPDFView.vGetWinW() / 2, mPDFView.vGetWinH() / 2);
        invalidate();
    }
}
