/*
 * Robolectric tests drive the main activity's left contents drawer. It shows a top-level chapter
 * list with five rows, a flowchart list opened from row 2 and a sticky-headed conditions list
 * opened from row 3, and each choice moves the reader to a page and retitles the action bar. Each
 * test starts from a new process through AppTestSupport. launch must run first, because it sets
 * mActivity and mDrawer, which list(), click() and currentPage() read. Two more tests cover
 * sharing a chapter by long press and opening the reader at a page from a view intent.
 */
package nz.co.talvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import nz.co.talvavio.ui.AEMainActivity;
import nz.co.talvavio.ui.contents.AEContentsFlowchartFragment;
import nz.co.talvavio.ui.contents.AEContentsSubChaptersFragment;
import nz.co.talvavio.ui.main.AEReaderController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The contents drawer, sharing a chapter and opening a shared link. */
@RunWith(RobolectricTestRunner.class)
public class ContentsDrawerTest {

    /**
     * Set by launch(), or in the link test straight from AppTestSupport.launch; every helper finds
     * its views through it.
     */
    private AEMainActivity mActivity;
    /**
     * Only launch() sets this, so the link test, which never calls launch(), must not use
     * openDrawer().
     */
    private DrawerLayout mDrawer;

    /**
     * Runs before every test so each one begins in a new process as AppTestSupport models it.
     */
    @Before
    public void newProcess() throws Exception {
        AppTestSupport.newProcess();
    }

    private void launch() {
        mActivity = AppTestSupport.launch().get();
        mDrawer = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
        // The drawer is opened at once, so every test begins with the chapter list showing.
        openDrawer();
    }

    private void openDrawer() {
        mDrawer.openDrawer(Gravity.START);
        // Lets frames run on the activity so the drawer has settled before the test reads it.
        AppTestSupport.frames(mActivity);
    }

    private int currentPage() {
        return ((AEReaderController) mActivity.findViewById(R.id.reader_controller)).getCurrentPage();
    }

    private ListView list() {
        // Looked up again on every call, because a tap on row 2 or 3 replaces the drawer's
        // fragment and a held list would go stale.
        return (ListView) mActivity.findViewById(R.id.left_drawer).findViewById(android.R.id.list);
    }

    private void click(ListView list, int position) {
        // performItemClick goes through the list's item click listener, the same path a real tap
        // takes.
        shadowOf(list).performItemClick(position);
        AppTestSupport.frames(mActivity);
    }

    @Test
    public void chapterTapGoesToItsPageAndClosesTheDrawer() {
        launch();
        // Five chapter rows; row 1 leads to page 7, the same page the "examining" link opens at
        // later.
        assertEquals(5, list().getAdapter().getCount());
        click(list(), 1);
        assertEquals(7, currentPage());
        assertFalse(mDrawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void flowchartsOpenFromRowTwoAndGoToTheirPages() {
        launch();
        click(list(), 2);
        // Row 2 swaps the drawer's fragment for the flowchart list, so list() now returns
        // flowchart rows.
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.left_drawer) instanceof AEContentsFlowchartFragment);
        assertEquals("Gradual Loss of Vision", list().getAdapter().getItem(1));
        click(list(), 1);
        assertEquals(23, currentPage());
        // The title names the chosen flowchart, not its chapter.
        assertEquals("Gradual Loss of Vision", mActivity.getSupportActionBar().getTitle());
    }

    @Test
    public void conditionsOpenFromRowThreeUnderHeadersAndBackReturnsToTheChapters() {
        launch();
        click(list(), 3);
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.left_drawer) instanceof AEContentsSubChaptersFragment);
        StickyListHeadersListView entries = (StickyListHeadersListView) mActivity.findViewById(android.R.id.list);
        assertEquals(6, entries.getAdapter().getCount());
        // Header ids group the conditions; entry 3 falls under group 2.
        assertEquals(2, entries.getAdapter().getHeaderId(3));

        // Tapping the title row of the conditions list returns to the five chapters and leaves the
        // drawer open.
        mActivity.findViewById(R.id.title).performClick();
        AppTestSupport.frames(mActivity);
        assertEquals(5, list().getAdapter().getCount());
        assertTrue(mDrawer.isDrawerOpen(Gravity.START));

        click(list(), 3);
        // The first back press pops the conditions list back to the chapters; the second back
        // press closes the drawer.
        mActivity.onBackPressed();
        AppTestSupport.frames(mActivity);
        assertEquals(5, list().getAdapter().getCount());
        mActivity.onBackPressed();
        AppTestSupport.frames(mActivity);
        assertFalse(mDrawer.isDrawerOpen(Gravity.START));

        openDrawer();
        click(list(), 3);
        entries = (StickyListHeadersListView) mActivity.findViewById(android.R.id.list);
        // StickyListHeadersListView wraps a plain ListView, which takes the click; position 4 is
        // Dry Eye at page 33.
        click(entries.getWrappedList(), 4);
        assertEquals(33, currentPage());
        assertEquals("3-1 - Dry Eye", mActivity.getSupportActionBar().getTitle());
    }

    @Test
    public void longPressOnAChapterSharesItsLink() {
        launch();
        ListView list = list();
        // The long-click listener is called directly with position and id 3, because the shadow
        // list only simulates item clicks.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(3), 3, 3);
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(mActivity.getString(R.string.share_chapter), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The share intent travels inside the chooser as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Check out this chapter"));
        // Reads the same text again through the raw extras bundle, besides getCharSequenceExtra.
        assertTrue(share.getExtras().get(Intent.EXTRA_TEXT).toString().contains("Check out"));
    }

    @Test
    public void sharedLinkOpensTheReaderAtItsPage() {
        // A view intent whose path is conditions/cornea/dry-eye opens the reader at page 33
        // without using the drawer.
        mActivity = AppTestSupport.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://clinic-app.example://conditions/cornea/dry-eye"))).get();
        assertEquals(33, currentPage());
        assertEquals("3-1 - Dry Eye", mActivity.getSupportActionBar().getTitle());

        // a second link in the same process, where the contents are already loaded
        mActivity = AppTestSupport.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://clinic-app.example://examining"))).get();
        // The path "examining" resolves to page 7, the same page as chapter row 1.
        assertEquals(7, currentPage());
    }
}
