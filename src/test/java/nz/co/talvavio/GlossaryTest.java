/*
 * Robolectric tests open the glossary from the main activity's options menu and follow its result
 * back to the reader. The @Before step launches the main activity, selects the glossary item,
 * captures the intent started for a result and builds AEGlossaryActivity from it, so each test
 * sees nine entries under letter headers. Choosing an entry finishes the glossary with RESULT_OK.
 * currentPageAfterResult hands that result to the main activity by hand, and the test then reads
 * the reader's page. Search and the back key are driven through the action bar's views and the
 * window callback.
 */
package nz.co.talvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SectionIndexer;

import nz.co.talvavio.core.AEApplication;
import nz.co.talvavio.ui.AEGlossaryActivity;
import nz.co.talvavio.ui.AEMainActivity;
import nz.co.talvavio.ui.AEOverviewActivity;
import nz.co.talvavio.ui.glossary.AEGlossaryAdapter;
import nz.co.talvavio.ui.main.AEReaderController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The glossary. */
@RunWith(RobolectricTestRunner.class)
public class GlossaryTest {

    private AEMainActivity mMain;
    /**
     * Kept so the glossary's result can be delivered back against the same request intent.
     */
    private Intent mStarted;
    private AEGlossaryActivity mGlossary;
    private StickyListHeadersListView mList;

    @Before
    public void openGlossary() throws Exception {
        AppTestSupport.newProcess();
        mMain = AppTestSupport.launch().get();
        mMain.onOptionsItemSelected(new RoboMenuItem(R.id.glossary_item));
        // Robolectric only records a startActivityForResult call, so the glossary is built from
        // the recorded intent.
        mStarted = shadowOf(mMain).getNextStartedActivityForResult().intent;
        mGlossary = Robolectric.buildActivity(AEGlossaryActivity.class, mStarted).setup().get();
        AppTestSupport.frames(mGlossary);
        mList = (StickyListHeadersListView) mGlossary.findViewById(R.id.list);
    }

    private void click(int position) {
        // Clicks go to the plain ListView wrapped beneath the sticky headers.
        shadowOf(mList.getWrappedList()).performItemClick(position);
        AppTestSupport.idle();
    }

    /**
     * Depth-first search that returns the first view, in child order, that is an instance of type,
     * or null. It reaches the action bar's menu item and SearchView by class.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof check in the loop condition ends the loop at once for a view that is not
        // a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private int currentPageAfterResult() {
        // The glossary must have set RESULT_OK and called finish before its result is read.
        assertEquals(Activity.RESULT_OK, shadowOf(mGlossary).getResultCode());
        assertTrue(mGlossary.isFinishing());
        // Robolectric does not pass results between activities, so the result is delivered to the
        // main activity here.
        shadowOf(mMain).receiveResult(mStarted, Activity.RESULT_OK, shadowOf(mGlossary).getResultIntent());
        AppTestSupport.idle();
        return ((AEReaderController) mMain.findViewById(R.id.reader_controller)).getCurrentPage();
    }

    @Test
    public void entriesShowUnderLetterHeadersWithAnIndexAndATapReturnsTheSectionsPage() {
        assertEquals(9, mList.getAdapter().getCount());
        // Header ids are letters as chars: entry 3 is the first entry under 'C'.
        assertEquals('C', mList.getAdapter().getHeaderId(3));
        SectionIndexer index = (SectionIndexer) mList.getAdapter();
        assertEquals(26, index.getSections().length);
        // The sections are the 26 letters; 'C' (section 2) starts at position 3 and 'D' (section
        // 3) at 5, so C holds entries 3 and 4.
        assertEquals(3, index.getPositionForSection(2));
        assertEquals(5, index.getPositionForSection(3));
        // with no entry at or after a letter, fast scroll goes to the last entry
        AEGlossaryAdapter firstThree = new AEGlossaryAdapter(mGlossary, AEApplication.getApplicationModel().getGlossary().Entries.subList(0, 3));
        // Section 25 is 'Z', with no entry from Z on, so the last position, 2, is returned.
        assertEquals(2, firstThree.getPositionForSection(25));

        click(0);
        // Entry 0 leads to page 34.
        assertEquals(34, currentPageAfterResult());
    }

    @Test
    public void entryWithSeveralSectionsOffersThemInADialog() {
        // Entry 3 has two sections, so the tap opens a dialog instead of returning at once.
        click(3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView sections = (ListView) dialog.findViewById(R.id.listview);
        assertEquals(2, sections.getAdapter().getCount());
        assertEquals("2-2 - Lid Swelling", sections.getAdapter().getItem(1));
        // Item 1, "2-2 - Lid Swelling", leads to page 32.
        shadowOf(sections).performItemClick(1);
        assertEquals(32, currentPageAfterResult());
    }

    @Test
    public void searchFiltersShowsAnEmptyMessageAndClosingRestoresTheList() {
        View decor = mGlossary.getWindow().getDecorView();
        // The first action-menu item view in the decor is the search action; clicking it expands
        // the SearchView.
        find(decor, ActionMenuItemView.class).performClick();
        AppTestSupport.idle();
        SearchView searchView = find(decor, SearchView.class);

        // With submit false the query only filters, and "lid" matches three entries.
        searchView.setQuery("lid", false);
        assertEquals(3, mList.getAdapter().getCount());
        assertEquals(View.GONE, mGlossary.findViewById(R.id.empty_textview).getVisibility());

        searchView.setQuery("nothing like it", false);
        assertEquals(0, mList.getAdapter().getCount());
        // With no match the empty message shows and the list is hidden.
        assertEquals(View.VISIBLE, mGlossary.findViewById(R.id.empty_textview).getVisibility());
        assertEquals(View.GONE, mList.getVisibility());

        // the back key, through the window as Android delivers it
        mGlossary.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both halves of the key press are sent, as a real back press arrives. The back key closes
        // the search, which brings back all nine entries and the list.
        mGlossary.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppTestSupport.idle();
        assertEquals(9, mList.getAdapter().getCount());
        assertEquals(View.VISIBLE, mList.getVisibility());
    }
}
