/*
 * Robolectric tests of the page overview: a grid of all 36 pages and, in a second navigation tab,
 * only the bookmarked pages. The @Before step bookmarks pages 12 and 30 through the bookmark
 * service and runs the queued services. It then opens the overview from the main activity's menu
 * and builds it from the captured intent. A tap finishes the overview with RESULT_OK and the
 * chosen page, and the tests pass that result back to the main activity by hand. A long press
 * toggles a bookmark through the same service, and runServices must follow before the model or the
 * grid shows the change.
 */
package nz.co.talvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import java.util.Arrays;

import nz.co.talvavio.core.AEApplication;
import nz.co.talvavio.eo.AEJobUtil;
import nz.co.talvavio.ui.AEMainActivity;
import nz.co.talvavio.ui.AEOverviewActivity;
import nz.co.talvavio.ui.main.AEReaderController;
import nz.co.talvavio.ui.overview.AEOverviewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The page overview. */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

    private AEMainActivity mMain;
    private AEOverviewActivity mOverview;
    private GridView mGrid;
    /**
     * The intent the main activity started for its result, needed to route the overview's result
     * back.
     */
    private Intent mStarted;

    @Before
    public void openOverview() throws Exception {
        AppTestSupport.newProcess();
        mMain = AppTestSupport.launch().get();
        AEJobUtil.InsertBookmarkIntentService.startService(mMain, 12);
        AEJobUtil.InsertBookmarkIntentService.startService(mMain, 30);
        // Runs the queued bookmark inserts so both bookmarks exist before the overview loads.
        AppTestSupport.runServices();

        mMain.onOptionsItemSelected(new RoboMenuItem(R.id.overview_item));
        mStarted = shadowOf(mMain).getNextStartedActivityForResult().intent;
        // Confirms that the menu item started the overview and not some other activity.
        assertEquals(AEOverviewActivity.class.getName(), mStarted.getComponent().getClassName());
        mOverview = Robolectric.buildActivity(AEOverviewActivity.class, mStarted).setup().get();
        AppTestSupport.idle();
        // the layout's fragment tag gives its id to the fragment's grid
        mGrid = (GridView) mOverview.findViewById(R.id.fragment);
    }

    @Test
    public void gridShowsEveryPageAndRendersThumbnails() throws Exception {
        assertEquals(36, mGrid.getAdapter().getCount());
        View row = mGrid.getChildAt(0);
        View thumbnail = row.findViewById(R.id.thumbnail_imageview);
        // Thumbnails appear asynchronously, so the test checks up to 200 times, 10 ms apart (about
        // 2 s), and idles the looper each round so a finished thumbnail can be posted.
        for (int i = 0; i < 200 && thumbnail.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            AppTestSupport.idle();
        }
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        // The rendered bitmap for page 0 is cached under the key "0".
        assertNotNull(AEOverviewFragment.getBitmapFromMemCache("0"));
    }

    @Test
    public void savedListsTheBookmarkedPagesAndATapReturnsThePageToTheReader() {
        // Navigation item 1 is the saved tab, which holds only the bookmarked pages, 12 then 30.
        mOverview.getSupportActionBar().setSelectedNavigationItem(1);
        AppTestSupport.idle();
        assertEquals(2, mGrid.getAdapter().getCount());
        assertEquals(30, mGrid.getAdapter().getItem(1));

        shadowOf(mGrid).performItemClick(1);
        assertTrue(mOverview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mOverview).getResultCode());
        // Delivers the overview's result to the main activity, which moves the reader to the
        // chosen page.
        shadowOf(mMain).receiveResult(mStarted, Activity.RESULT_OK, shadowOf(mOverview).getResultIntent());
        AppTestSupport.idle();
        assertEquals(30, ((AEReaderController) mMain.findViewById(R.id.reader_controller)).getCurrentPage());

        // Switching back to tab 0 brings back all 36 pages.
        mOverview.getSupportActionBar().setSelectedNavigationItem(0);
        AppTestSupport.idle();
        assertEquals(36, mGrid.getAdapter().getCount());
    }

    @Test
    public void theStaticHelperOpensTheOverviewForItsResult() {
        // The helper also goes through startActivityForResult, so its intent is recorded like the
        // menu's.
        AEOverviewActivity.startActivity(mMain);
        Intent started = shadowOf(mMain).getNextStartedActivityForResult().intent;
        // Clicks the grid of the overview built in setup and delivers its result under the new
        // request intent; position 12 is page 12 in the full grid.
        shadowOf(mGrid).performItemClick(12);
        shadowOf(mMain).receiveResult(started, Activity.RESULT_OK, shadowOf(mOverview).getResultIntent());
        AppTestSupport.idle();
        assertEquals(12, ((AEReaderController) mMain.findViewById(R.id.reader_controller)).getCurrentPage());
    }

    @Test
    public void removingABookmarkInSavedLeavesTheRemainingPagesToTap() {
        mOverview.getSupportActionBar().setSelectedNavigationItem(1);
        AppTestSupport.idle();
        // A long press at position 0 of the saved tab removes page 12's bookmark, which takes
        // effect once the services run.
        mGrid.getOnItemLongClickListener().onItemLongClick(mGrid, mGrid.getChildAt(0), 0, 0);
        AppTestSupport.runServices();
        assertEquals(1, mGrid.getAdapter().getCount());
        assertEquals(30, mGrid.getAdapter().getItem(0));

        shadowOf(mGrid).performItemClick(0);
        // The chosen page travels in the result intent under SELECTED_PAGE; the default -1 would
        // show it missing.
        assertEquals(30, shadowOf(mOverview).getResultIntent().getIntExtra(AEOverviewActivity.SELECTED_PAGE, -1));
    }

    @Test
    public void longPressAddsOrRemovesThePagesBookmark() {
        // Page 5 has no bookmark, so the long press adds one, and the model lists them in order:
        // 5, 12, 30.
        mGrid.getOnItemLongClickListener().onItemLongClick(mGrid, mGrid.getChildAt(5), 5, 5);
        AppTestSupport.runServices();
        assertEquals(Arrays.asList(5, 12, 30), AEApplication.getApplicationModel().getBookmarksIntegers());
        // Page 12 has a bookmark, so the same gesture removes it.
        mGrid.getOnItemLongClickListener().onItemLongClick(mGrid, mGrid.getChildAt(12), 12, 12);
        AppTestSupport.runServices();
        assertEquals(Arrays.asList(5, 30), AEApplication.getApplicationModel().getBookmarksIntegers());
    }
}
