/*
 * Hosts the PDF reader. onCreate opens the file at AEFileUtil.getPDFFilePath through a file stream
 * into a Document, hands it to AEReaderController and puts the chapters fragment in the left
 * drawer. Between onStart and onStop it listens to the application model: contents changes refresh
 * the title and resolve a link from the launching intent, and bookmark changes refresh the
 * bookmark icon. Menu items start the overview and glossary activities for a result page, or add
 * or remove a bookmark through background services. Taps checked by getAnnotations open a browser,
 * mail, the dialer or a section-picker dialog. onDestroy releases the controller, the document and
 * the stream, in that order.
 */
package nz.co.talvavio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.util.PDFFileStream;
import com.radaee.view.PDFView;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import nz.co.talvavio.R;
import nz.co.talvavio.core.AEApplication;
import nz.co.talvavio.core.AEApplicationModel;
import nz.co.talvavio.core.AEConstants;
import nz.co.talvavio.eo.AEJobUtil;
import nz.co.talvavio.eo.model.AEContents;
import nz.co.talvavio.ui.contents.AEContentsChaptersFragment;
import nz.co.talvavio.ui.contents.AEContentsFlowchartFragment;
import nz.co.talvavio.ui.contents.AEContentsSubChaptersFragment;
import nz.co.talvavio.ui.glossary.AEGlossaryDialogAdapter;
import nz.co.talvavio.ui.main.AEReaderController;
import nz.co.talvavio.util.AEFileUtil;
import nz.co.meldavia.android.appcompat.app.JSAActionBarActivity;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class AEMainActivity extends JSAActionBarActivity implements JSAOnEventListener<JSAPropertyChangeEvent> {

    /**
     * Package-private so AEOverviewActivity.startActivity launches with this same code and its
     * result arrives in the overview branch of onActivityResult.
     */
    static final int REQUEST_CODE_OVERVIEW = 0;
    private static final int REQUEST_CODE_GLOSSARY = 1;
    /**
     * Back stack name for the drawer pages that showSubChapters stacks over the chapters list.
     */
    public static final String BACKSTACK_SUB_CHAPTERS = "sub_chapters";
    public static final String TAG_CONTENTS_DIALOG = "contents_dialog";

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    private MenuItem mBookmarkIcon;
    private MenuItem mOverviewIcon;

    private PDFView mPDFView;
    private AEReaderController mReaderController = null;
    /**
     * Kept in a field so the Runnable posted by getSharedLink reads the page when it finally runs.
     */
    private int mSharedPageNumber;
    private FrameLayout mDrawerContents;

    /**
     * Created with the activity and closed and nulled in onDestroy; getAnnotations reads pages
     * from it.
     */
    private Document mDocument = new Document();

    private PDFFileStream mFileStream = new PDFFileStream();

    /**
     * Starts this activity from the given one and returns the Intent object that was already used
     * for the launch.
     */
    public static Intent startActivity(final Activity activity) {
        final Intent intent =
                new Intent(activity, AEMainActivity.class);
        activity.startActivity(intent);

        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In debug builds each lifecycle method logs its own name through currentMethod.
        if (AEApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // Initialises the PDF library with this activity before the layout holding the reader is
        // inflated and the document is opened.
        Global.Init(this);


        setContentView(R.layout.main_activity);

        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        mReaderController = (AEReaderController) findViewById(R.id.reader_controller);
        mDrawerContents = (FrameLayout) findViewById(R.id.left_drawer);

        mDrawerLayout.setFocusableInTouchMode(false);

        // The toggle links the action bar's drawer icon to the layout. Opening or closing the
        // drawer invalidates the options menu, so onPrepareOptionsMenu can hide the bookmark item
        // and move the overview item while the drawer is open.
        mDrawerToggle =
                new ActionBarDrawerToggle(
                        this,
                        mDrawerLayout,
                        R.drawable.ic_drawer,
                        R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close) {

                    @Override
                    public void onDrawerClosed(final View drawerView) {
                        super.onDrawerClosed(drawerView);
                        supportInvalidateOptionsMenu();
                    }

                    @Override
                    public void onDrawerOpened(final View drawerView) {
                        super.onDrawerOpened(drawerView);
                        supportInvalidateOptionsMenu();
                    }

                    @Override
                    public void onDrawerStateChanged(final int newState) {
                        super.onDrawerStateChanged(newState);
                        // Show the action bar while the user drags the drawer.
                        if (newState == DrawerLayout.STATE_DRAGGING) {
                            getSupportActionBar().show();
                        }
                    }

                };

        // Without this listener the toggle gets no drawer events, so neither the menu refresh nor
        // the action bar show would run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The chapters list is the root drawer page. It is a plain replace with no back stack
        // entry, so Back never pops it, while showSubChapters stacks pages on top of it.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final AEContentsChaptersFragment chaptersFragment = AEContentsChaptersFragment.newInstance();
        ft.replace(R.id.left_drawer, chaptersFragment);
        ft.commit();

        final String pathToFile = AEFileUtil.getPDFFilePath();
        if (AEApplication.isDebugging()) {
            JSALogUtil.d(pathToFile);
        }

        int ret;
        // The stream is opened on the path first, and then the document is opened from that
        // stream. The stream stays open until onDestroy, after the document is closed.
        mFileStream.open(pathToFile);


        ret = mDocument.OpenStream(mFileStream, null);

        // Only 0 counts as success. Every other result, the listed negative codes included,
        // finishes the activity.
        switch (ret) {
            case 0:
                //ok
                break;
            case -1:
            case -2:
            case -3:
            case -10:
            default:
                //ret error
                this.finish();
                break;
        }

        //success!
        //init views....
        if (0 == ret) {
            mReaderController.open(mDocument);
        }

        // finish() does not end onCreate, so the lines from here on still run after a failed open.
        mPDFView = mReaderController.getPDFView();
        updateView();
        // Contents loaded earlier in this process fire no new "update_contents", so a link opened
        // now is resolved here.
        getSharedLink();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (AEApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // Matches the drawer icon to the drawer's real open or closed state once the restored
        // state is applied.
        mDrawerToggle.syncState();
    }

    @Override
    public void onStart() {
        if (AEApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        super.onStart();

        // The listener is registered only between onStart and onStop. onCreate covers contents
        // loaded before that by calling updateView and getSharedLink itself.
        AEApplication.getApplicationModel().registerListener(this);
    }

    @Override
    public void onStop() {
        if (AEApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        super.onStop();

        AEApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    protected void onResume() {
        if (AEApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Release runs controller first, then document, then the stream the document reads from.
        // Each is nulled so a later call does not close it twice.
        if (mReaderController != null) {
            mReaderController.close();
            mReaderController = null;
        }

        if (mDocument != null) {
            mDocument.Close();
            mDocument = null;
        }

        if (mFileStream != null) {
            mFileStream.close();
            mFileStream = null;
        }
        Global.RemoveTmp();
        super.onDestroy();
    }



    @Override
    public void onBackPressed() {
        // With the drawer open and sub-chapter pages stacked, Back returns to the previous drawer
        // page. With only the chapters page showing, it closes the drawer. With the drawer closed,
        // it pops any entry and then runs the default Back.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 && mDrawerLayout.isDrawerOpen(mDrawerContents)) {
            getSupportFragmentManager().popBackStack();
        } else if (mDrawerLayout.isDrawerOpen(mDrawerContents)) {
            mDrawerLayout.closeDrawers();
        } else {
            getSupportFragmentManager().popBackStack();
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        if (AEApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The items are kept so toggleBookmarkIcon and onPrepareOptionsMenu can change them.
        // updateView runs again because the menu may be created after onCreate's call, when
        // mBookmarkIcon was still null.
        mBookmarkIcon = menu.findItem(R.id.bookmark_item);
        mOverviewIcon = menu.findItem(R.id.overview_item);

        updateView();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerContents);
        // With the drawer open, overview moves to the overflow and bookmark is hidden; with it
        // closed, both show again.
        mOverviewIcon.setShowAsAction(drawerOpen ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mBookmarkIcon.setVisible(!drawerOpen);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        // The toggle consumes the drawer icon press; only other items reach the switch.
        if (!mDrawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.overview_item:
                    final Intent intent = new Intent(this, AEOverviewActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_OVERVIEW);
                    break;

                case R.id.bookmark_item:
                    int currentPage = mReaderController.getCurrentPage();

                    // Bookmarking waits until the model has loaded bookmarks. If the current page
                    // is already in the list it is removed, otherwise it is added; for example,
                    // page 12 with bookmarks [3, 12] starts the remove service. The icon is not
                    // changed here but in onEvent on UPDATE_BOOKMARKS.
                    if (AEApplication.getApplicationModel().getBookmarks() != null) {
                        if (AEApplication.getApplicationModel().getBookmarksIntegers().contains(currentPage)) {
                            AEJobUtil.RemoveBookmarkIntentService.startService(this, currentPage);
                        } else {
                            AEJobUtil.InsertBookmarkIntentService.startService(this, currentPage);
                        }
                    }
                    break;

                case R.id.glossary_item:
                    final Intent intentGlossary = new Intent(this, AEGlossaryActivity.class);
                    startActivityForResult(intentGlossary, REQUEST_CODE_GLOSSARY);
                    break;

                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    /**
     * While the drawer is open the title is the full app name, otherwise the title the contents
     * give for the current page. Nothing changes until contents are loaded.
     */
    private void updateView() {
        toggleBookmarkIcon();

        final boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerContents);
        final AEContents contents = AEApplication.getApplicationModel().getContents();
        if (contents != null) {
            String title = contents.getTitleForPage(mReaderController.getCurrentPage());
            getSupportActionBar().setTitle(drawerOpen ? getResources().getString(R.string.app_name_full) : title);
        }
    }

    private void toggleBookmarkIcon() {
        // This is skipped until both the menu item and the bookmark list exist. After that the
        // icon is filled when the current page is bookmarked and empty otherwise.
        if (mBookmarkIcon != null && AEApplication.getApplicationModel().getBookmarks() != null) {
            int currentPage = mReaderController.getCurrentPage();
            if (AEApplication.getApplicationModel().getBookmarksIntegers().contains(currentPage)) {
                mBookmarkIcon.setIcon(R.drawable.ic_bookmark_filled);
            } else {
                mBookmarkIcon.setIcon(R.drawable.ic_bookmark_empty);
            }
        }

    }

    @Override
    public void onEvent(final JSAPropertyChangeEvent event) {
        if (AEApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // here we respond to property changes, so we update the user interface.

        if (event.equals(AEApplicationModel.UPDATE_CONTENTS)) {
            updateView();
            // A shared link can only be resolved once contents exist, so on a cold start it is
            // handled when contents update.
            getSharedLink();
        }

        // Bookmark changes only touch the icon, never the title.
        if (event.equals(AEApplicationModel.UPDATE_BOOKMARKS)) {
            toggleBookmarkIcon();
        }
    }

    /**
     * Maps the launching intent's URI path segments to a page through the contents. If the reader
     * has not rendered yet, it goes to mSharedPageNumber after its first layout.
     */
    private void getSharedLink() {
        Intent intent = getIntent();
        Uri data = intent.getData();

        // A launch with no data URI skips the lookup. Because the intent is read again on every
        // call, each later UPDATE_CONTENTS jumps to the linked page again.
        if (data != null) {
            List<String> params = data.getPathSegments();

            final AEContents contents = AEApplication.getApplicationModel().getContents();
            if (contents != null) {
                // The URI's path segments are handed to the contents, which return the page to
                // open.
                mSharedPageNumber = contents.getPageFromSlug(params);

                if (mReaderController.hasViewRendered()) {
                    goToPage(mSharedPageNumber);
                } else {
                    mReaderController.post(new Runnable() {
                        @Override
                        public void run() {
                            goToPage(mSharedPageNumber);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both branches read the page under AEOverviewActivity.SELECTED_PAGE. The data is read
        // only on RESULT_OK, so a cancelled child leaves the current page unchanged.
        switch (requestCode) {
            case REQUEST_CODE_OVERVIEW:
                if (resultCode == RESULT_OK) {
                    goToPage(data.getExtras().getInt(AEOverviewActivity.SELECTED_PAGE));
                }
                break;

            case REQUEST_CODE_GLOSSARY:
                if (resultCode == RESULT_OK) {
                    goToPage(data.getExtras().getInt(AEOverviewActivity.SELECTED_PAGE));
                }
                break;

            default:
                // ignore response
                break;
        }
    }

    /**
     * Public so other classes can refresh the title and bookmark icon after the page changes.
     */
    public void pageChanged() {
        updateView();
    }

    public void goToPage(final int pageno) {
        mReaderController.goToPage(pageno);

        // Closing the drawers after the jump hides the navigation once a page is picked from the
        // drawer, a result or a dialog.
        mDrawerLayout.closeDrawers();
    }

    public void showSubChapters(final int chapter) {
        final Fragment newFragment;

        // The COMMON_EYE_CONDITIONS_ID chapter opens the sub-chapter list; any other chapter opens
        // the flowchart fragment.
        if (chapter == AEConstants.COMMON_EYE_CONDITIONS_ID) {
            newFragment = AEContentsSubChaptersFragment.newInstance();
        } else {
            newFragment = AEContentsFlowchartFragment.newInstance();
        }

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // The four animations are for enter, exit, pop enter and pop exit, so going back slides
        // the other way.
        ft.setCustomAnimations(
                R.anim.slide_in_from_right,
                R.anim.slide_out_to_left,
                R.anim.slide_in_from_left,
                R.anim.slide_out_to_right);

        ft.replace(R.id.left_drawer, newFragment);
        // The back stack entry lets onBackPressed return to the previous drawer page instead of
        // closing the drawer.
        ft.addToBackStack(BACKSTACK_SUB_CHAPTERS);
        ft.commit();
    }

    public boolean drawerIsOpen() {
        return mDrawerLayout.isDrawerOpen(mDrawerContents);
    }

    /**
     * Returns true whenever the point hits an annotation, even one with no URI, and false when the
     * page has no annotations or none is under the point.
     */
    public boolean getAnnotations(final float pdfx, final float pdfy) {

        if (AEApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        boolean annotationClicked = false;
        // Loads the page the controller shows. ObjsStart is called before counting and hit-testing
        // annotations, and the page is closed before the method returns.
        Page page = mDocument.GetPage(mReaderController.getCurrentPage());
        page.ObjsStart();
        int annots = page.GetAnnotCount();
        if (annots > 0) {
            Page.Annotation annotation = page.GetAnnotFromPoint(pdfx, pdfy);
            if (annotation != null) {
                final String url = annotation.GetURI();
                if (AEApplication.isDebugging()) {
                    JSALogUtil.d("url:" + url);
                }
                // A link without a URI action (such as a jump within the manual) opens nothing.
                if (url != null) {
                    showAnnotationsDialog(url);
                }
                annotationClicked = true;
            }
        }

        page.Close();

        return annotationClicked;
    }

    /**
     * Picks an action by URL. The website or a maps URL opens a viewer, the mail address a mail
     * intent, and a phone prefix the dialer on devices that are not large. Anything else is looked
     * up in the contents as a section list shown in a dialog.
     */
    private void showAnnotationsDialog(final String url) {

        if (url.equals(AEConstants.WEBSITE_URL) || url.startsWith(AEConstants.GOOGLE_MAPS_URL)) {
            try {
                // Any failure to launch the view intent, for example with no app to handle it, is
                // printed and ignored.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (url.equals(AEConstants.EMAIL_ADDRESS) && MailTo.isMailTo(url)) {
            try {
                // The mailto string is parsed as an intent URI; a syntax error is printed and
                // nothing opens.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                startActivity(intent);

            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

        } else if (url.startsWith(AEConstants.PHONE)) {

            if (!JSADeviceUtil.isLarge(getApplicationContext())) { // large screen devices don't dial
                try {
                    // ACTION_DIAL only fills in the number in the dialer; it does not place the
                    // call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {

            final AEContents contents = AEApplication.getApplicationModel().getContents();

            if (contents != null) {
                final String title = contents.getTitleFromAnnotationURL(url);

                if (title == null) { //not a dialog URL
                    return;
                }

                final List<String> sections = contents.getSectionsFromAnnotationURL(url);
                final List<String> chapters;

                // With no sections for the URL, no dialog is shown.
                if (sections != null) {
                    chapters = new ArrayList<>(sections.size());
                } else {
                    return;
                }

                //format titles
                for (int i = 0; i < sections.size(); i++) {
                    // Each section key becomes its full display name. chapters keeps the order of
                    // sections, so a list position maps back to the same section in the click
                    // handler.
                    chapters.add(contents.getFullNameFromIndex(sections.get(i)));
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final View view = getLayoutInflater().inflate(R.layout.glossary_dialog, null);
                builder.setView(view);

                final TextView dialogTitle = (TextView) view.findViewById(R.id.title_textview);
                dialogTitle.setText(title);

                final ListView listView = (ListView) view.findViewById(R.id.listview);
                final AEGlossaryDialogAdapter glossaryDialogAdapter = new AEGlossaryDialogAdapter(this, chapters);
                listView.setAdapter(glossaryDialogAdapter);

                // The dialog is created before the listener is set, so the click handler can
                // dismiss it.
                final AlertDialog dialog = builder.create();
                listView.setOnItemClickListener(new ListView.OnItemClickListener() {

                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                        final int pageno = contents.getPageFromSection(sections.get(position));

                        if (AEApplication.isDebugging()) {
                            System.out.println("pageno: " + pageno);
                        }

                        // A page of -1 is not followed, and the dialog stays open.
                        if (-1 != pageno) {
                            goToPage(pageno);
                            dialog.dismiss();
                        }
                    }
                });

                dialog.show();
            }
        }
    }
}
