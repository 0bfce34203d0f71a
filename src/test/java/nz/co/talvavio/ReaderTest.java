/*
 * Robolectric tests of the main reader: start-up state, turning pages by swipe, tapping to show or
 * hide the action bar, per-page zoom and renewing the stored copy of the manual. Gestures are
 * built from raw MotionEvents sent to the reader controller. Every event in one gesture shares a
 * down time, so the view reads it as one continuous touch. tap is static and package-visible so
 * LinksTest can reuse it. Each test starts from a new process and a launched main activity.
 */
package nz.co.talvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;

import nz.co.talvavio.core.AEApplication;
import nz.co.talvavio.core.AEApplicationModel;
import nz.co.talvavio.core.AEConstants;
import nz.co.talvavio.ui.AEMainActivity;
import nz.co.talvavio.ui.main.AEReaderController;
import nz.co.talvavio.util.AEFileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starting the app and reading the manual, with its bundled copy. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private AEMainActivity mActivity;
    private AEReaderController mReader;

    @Before
    public void start() throws Exception {
        AppTestSupport.newProcess();
        mActivity = AppTestSupport.launch().get();
        mReader = (AEReaderController) mActivity.findViewById(R.id.reader_controller);
    }

    @Test
    public void startLoadsTheModelAndTitlesTheFirstPage() {
        AEApplicationModel model = AEApplication.getApplicationModel();
        assertNotNull(model.getContents());
        assertNotNull(model.getGlossary());
        // A new process starts with no bookmarks.
        assertTrue(model.getBookmarks().isEmpty());
        assertEquals(0, mReader.getCurrentPage());
        // The action bar title comes from the contents model's title for page 0.
        assertEquals(model.getContents().getTitleForPage(0), mActivity.getSupportActionBar().getTitle());
    }

    @Test
    public void swipeTurnsThePageAndTheTitleFollows() {
        mReader.goToPage(20);
        // Direction -1 drags from right to left across two thirds of the width, which turns
        // forward a page; direction 1 turns back.
        swipe(-1);
        assertEquals(21, mReader.getCurrentPage());
        // Page 21 opens a chapter and has a title of its own.
        assertEquals("Acute Red Eye", mActivity.getSupportActionBar().getTitle());
        swipe(1);
        assertEquals(20, mReader.getCurrentPage());
        assertEquals("Examining the Eye", mActivity.getSupportActionBar().getTitle());
    }

    @Test
    public void tapTogglesTheActionBar() {
        assertTrue(mActivity.getSupportActionBar().isShowing());
        // A single tap near the top centre hides the bar, and a second tap shows it again.
        tap(mReader.getWidth() / 2f, 30f);
        assertFalse(mActivity.getSupportActionBar().isShowing());
        tap(mReader.getWidth() / 2f, 30f);
        assertTrue(mActivity.getSupportActionBar().isShowing());
    }

    @Test
    public void landscapePagesGetTheirOwnScaleAndDoubleTapReappliesIt() {
        mReader.goToPage(21);
        // Page 21 shows at the view's minimum scale.
        assertEquals(mReader.getPDFView().vGetMinScale(), mReader.getPDFView().vGetScale(), 0.001f);
        mReader.goToPage(4);
        // Page 4 has its own scale, the maximum scale divided by 2.05.
        float pageScale = mReader.getPDFView().vGetMaxScale() / 2.05f;
        assertEquals(pageScale, mReader.getPDFView().vGetScale(), 0.001f);
        mReader.getPDFView().vSetScale(mReader.getPDFView().vGetMinScale(), 0, 0);
        // After zooming out to the minimum, a double tap at the centre gives page 4 its own scale
        // again.
        doubleTap(mReader.getWidth() / 2f, mReader.getHeight() / 2f);
        assertEquals(pageScale, mReader.getPDFView().vGetScale(), 0.001f);
    }

    @Test
    public void manualCopyIsRenewedOnlyWhenOlderThanTheLatestVersion() throws Exception {
        // getPDFFilePath returns the stored copy's path and renews the copy first when it is older
        // than the latest version.
        File copy = new File(AEFileUtil.getPDFFilePath());
        long size = copy.length();
        FileOutputStream out = new FileOutputStream(copy);
        // Overwrites the copy with one byte, so a renewal shows up as a change in length.
        out.write(1);
        out.close();
        // Dated one minute after LATEST_PDF_VERSION, so the copy counts as current and the
        // one-byte file is kept.
        copy.setLastModified(AEConstants.DATE_FORMAT.parse(AEConstants.LATEST_PDF_VERSION).getTime() + 60000);
        assertEquals(copy.getPath(), AEFileUtil.getPDFFilePath());
        assertEquals(1, copy.length());

        // Dated one minute before, so the call replaces the copy and the original size comes back.
        copy.setLastModified(AEConstants.DATE_FORMAT.parse(AEConstants.LATEST_PDF_VERSION).getTime() - 60000);
        AEFileUtil.getPDFFilePath();
        assertEquals(size, copy.length());
    }

    private void swipe(int direction) {
        float y = mReader.getHeight() / 2f;
        // from and to lie a third of the width either side of the centre: with width 900 and
        // direction -1, from is 750 and to is 150.
        float from = mReader.getWidth() / 2f - direction * mReader.getWidth() / 3f;
        float to = mReader.getWidth() / 2f + direction * mReader.getWidth() / 3f;
        long down = SystemClock.uptimeMillis();
        touch(mReader, down, down, MotionEvent.ACTION_DOWN, from, y);
        // A move halfway along, between the down and up events, makes the gesture a drag.
        touch(mReader, down, down + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, y);
        touch(mReader, down, down + 40, MotionEvent.ACTION_UP, to, y);
        AppTestSupport.idle();
    }

    static void tap(AEReaderController reader, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(reader, down, down, MotionEvent.ACTION_DOWN, x, y);
        touch(reader, down, down + 10, MotionEvent.ACTION_UP, x, y);
        // Idles the main looper for one second of simulated time, so delayed tap handling runs
        // before the caller checks its effect.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private void tap(float x, float y) {
        tap(mReader, x, y);
    }

    private void doubleTap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(mReader, down, down, MotionEvent.ACTION_DOWN, x, y);
        touch(mReader, down, down + 10, MotionEvent.ACTION_UP, x, y);
        // The second press comes 60 ms after the first, within Android's double-tap timeout, so
        // the pair counts as a double tap.
        touch(mReader, down + 60, down + 60, MotionEvent.ACTION_DOWN, x, y);
        touch(mReader, down + 60, down + 70, MotionEvent.ACTION_UP, x, y);
        AppTestSupport.idle();
    }

    private static void touch(AEReaderController reader, long down, long time, int action, float x, float y) {
        // The final 0 is the meta state, meaning no modifier keys.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        reader.dispatchTouchEvent(event);
        // MotionEvent.obtain takes events from a pool, so each one is recycled after dispatch.
        event.recycle();
    }
}
