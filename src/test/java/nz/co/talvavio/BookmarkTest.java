/*
 * Tests bookmarking through the main activity's menu, and through the bookmark jobs run directly.
 * start gives each test a fresh database helper and a launched activity. mModel is the shared
 * application model whose bookmark list the jobs update. The menu path runs its work as started
 * services, so pressBookmark drives them to completion before the test reads the model or the
 * icon.
 */
package nz.co.talvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.Collections;

import nz.co.talvavio.core.AEApplication;
import nz.co.talvavio.core.AEApplicationModel;
import nz.co.talvavio.eo.database.job.AEInsertBookmarkJob;
import nz.co.talvavio.eo.database.job.AERemoveBookmarkJob;
import nz.co.talvavio.eo.database.object.AEBookmark;
import nz.co.talvavio.ui.AEMainActivity;
import nz.co.talvavio.ui.main.AEReaderController;

import nz.co.meldavia.android.background.JSABackgroundJob;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Bookmarking a page, and the rules of the bookmark jobs. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    private AEMainActivity mActivity;
    private AEApplicationModel mModel;

    @Before
    public void start() throws Exception {
        AppTestSupport.newProcess();
        mActivity = AppTestSupport.launch().get();
        mModel = AEApplication.getApplicationModel();
    }

    private int bookmarkIcon() {
        MenuItem item = shadowOf(mActivity).getOptionsMenu().findItem(R.id.bookmark_item);
        // The drawable resource the bookmark item's icon was created from, which tells the empty
        // icon from the filled one.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    private void pressBookmark() {
        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.bookmark_item));
        AppTestSupport.runServices();
    }

    @Test
    public void bookmarkActionAddsAndRemovesTheCurrentPageAndBookmarksSurviveARestart() throws Exception {
        ((AEReaderController) mActivity.findViewById(R.id.reader_controller)).goToPage(6);
        assertEquals(R.drawable.ic_bookmark_empty, bookmarkIcon());

        pressBookmark();
        assertEquals(Arrays.asList(6), mModel.getBookmarksIntegers());
        assertEquals(R.drawable.ic_bookmark_filled, bookmarkIcon());

        // a restart: a new database helper reads what was stored
        AppTestSupport.newProcess();
        // Emptying the model first means the list read back afterwards comes only from storage.
        mModel.setBookmarks(Collections.<AEBookmark>emptyList());
        nz.co.talvavio.eo.AEJobUtil.GetBookmarkIntentService.startService(mActivity);
        AppTestSupport.runServices();
        assertEquals(Arrays.asList(6), mModel.getBookmarksIntegers());

        // A second press on the same page removes its bookmark and turns the icon back to empty.
        pressBookmark();
        assertTrue(mModel.getBookmarks().isEmpty());
        assertEquals(R.drawable.ic_bookmark_empty, bookmarkIcon());
    }

    @Test
    public void bookmarkingABookmarkedPageOrRemovingAnUnmarkedOneChangesNothing() {
        // Bound to the test thread's looper, which in Robolectric is the main looper idled below.
        Handler handler = new Handler();
        // execute returns true when the insert changes the bookmarks; idling delivers the model
        // update it posted.
        assertTrue(JSABackgroundJob.Helper.execute(new AEInsertBookmarkJob(), RuntimeEnvironment.getApplication(), AEInsertBookmarkJob.buildBundle(3), handler));
        AppTestSupport.idle();
        Object bookmarks = mModel.getBookmarksIntegers();

        // Inserting page 3 again and removing page 4, which was never marked, both return false
        // and leave the list as it was.
        assertFalse(JSABackgroundJob.Helper.execute(new AEInsertBookmarkJob(), RuntimeEnvironment.getApplication(), AEInsertBookmarkJob.buildBundle(3), handler));
        assertFalse(JSABackgroundJob.Helper.execute(new AERemoveBookmarkJob(), RuntimeEnvironment.getApplication(), AERemoveBookmarkJob.buildBundle(4), handler));
        assertEquals(bookmarks, mModel.getBookmarksIntegers());
        assertEquals(Arrays.asList(3), mModel.getBookmarksIntegers());

        // a job that fails hands back null through its handleException
        assertNull(JSABackgroundJob.Helper.execute(new AEInsertBookmarkJob(), RuntimeEnvironment.getApplication(), null, handler));
    }
}
