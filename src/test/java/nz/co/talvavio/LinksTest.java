/*
 * Robolectric tests of links drawn on the manual's pages. The cover's web, map, mail and phone
 * links start view or dial intents, and a flowchart's section link opens a dialog of sections that
 * moves the reader. A link is hit in one of two ways. tapPagePoint converts page coordinates into
 * view coordinates and makes a real tap. The activity's getAnnotations takes page coordinates
 * directly and reports whether a link answered.
 */
package nz.co.talvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.radaee.view.PDFView;

import nz.co.talvavio.ui.AEMainActivity;
import nz.co.talvavio.ui.main.AEReaderController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Links in the manual: the cover's contact links and a flowchart's section link. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private AEMainActivity mActivity;
    /**
     * Found in the main layout; tapPagePoint and goToPage act on it.
     */
    private AEReaderController mReader;

    @Before
    public void start() throws Exception {
        AppTestSupport.newProcess();
        mActivity = AppTestSupport.launch().get();
        mReader = (AEReaderController) mActivity.findViewById(R.id.reader_controller);
    }

    /** Taps the reader where it shows page point (x, y) of the current page. */
    private void tapPagePoint(float x, float y) {
        PDFView view = mReader.getPDFView();
        // vGetPos maps a view point to a page point; two samples 100 pixels apart give the page
        // origin and the page's scale.
        PDFView.PDFPos origin = view.vGetPos(0, 0);
        PDFView.PDFPos unit = view.vGetPos(100, 100);
        // View pixels per page unit: if view (100,100) lies 50 page units right of view (0,0),
        // scale is 100/50 = 2.
        float scale = 100 / (unit.x - origin.x);
        // Page y grows upward while view y grows downward, hence origin.y minus y.
        ReaderTest.tap(mReader, (x - origin.x) * scale, (origin.y - y) * scale);
    }

    private Intent nextIntent() {
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void contactLinksOpenTheBrowserMailAndDialer() {
        // Page point (225, 647) on page 0 holds the web link; steps of 80 units down reach the
        // map, mail and phone links.
        tapPagePoint(225, 647);
        Intent web = nextIntent();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.clinic.example", web.getDataString());

        assertTrue(mActivity.getAnnotations(225, 567));
        assertTrue(nextIntent().getDataString().startsWith("https://maps.google.com"));
        assertTrue(mActivity.getAnnotations(225, 487));
        assertEquals("mailto:admin@clinic.example", nextIntent().getDataString());
        assertTrue(mActivity.getAnnotations(225, 407));
        Intent dial = nextIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+6490000000", dial.getDataString());

        // A point with no link returns false and starts nothing.
        assertFalse(mActivity.getAnnotations(500, 100));
        assertNull(nextIntent());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreensDoNotDial() {
        assertTrue(mActivity.getAnnotations(225, 407));
        assertNull(nextIntent());
    }

    @Test
    public void sectionLinkListsItsSectionsAndATapGoesToOne() {
        // Page 21 holds a flowchart whose section link lies at (225, 400).
        mReader.goToPage(21);
        assertTrue(mActivity.getAnnotations(225, 400));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Red Eye", ((TextView) dialog.findViewById(R.id.title_textview)).getText().toString());
        ListView sections = (ListView) dialog.findViewById(R.id.listview);
        assertEquals("1-1 - Chemical Injury", sections.getAdapter().getItem(0));
        assertEquals("3-2 - Corneal Abrasion", sections.getAdapter().getItem(1));
        // Choosing the second section, 3-2, moves the reader to page 34 and closes the dialog.
        shadowOf(sections).performItemClick(1);
        AppTestSupport.idle();
        assertEquals(34, mReader.getCurrentPage());
        assertFalse(dialog.isShowing());
    }
}
