/*
 * Shows AEOverviewFragment under an action bar whose drop-down list switches between two entries,
 * the all and saved labels, and returns the page the fragment picks. The fragment calls
 * selectPage, which sets RESULT_OK with the page under SELECTED_PAGE and then backs out, so
 * AEMainActivity's onActivityResult can jump to it. A drop-down pick passes its position, 0 or 1,
 * to the fragment's toggleShowBookmarks.
 */
package nz.co.talvavio.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import nz.co.talvavio.R;
import nz.co.talvavio.core.AEApplication;
import nz.co.talvavio.ui.overview.AEOverviewFragment;
import nz.co.meldavia.android.appcompat.app.JSAActionBarActivity;
import nz.co.meldavia.android.util.JSALogUtil;

public class AEOverviewActivity extends JSAActionBarActivity implements AEOverviewFragment.FragmentListener {
    /**
     * Extra key that AEMainActivity reads in onActivityResult for both the overview and the
     * glossary request codes.
     */
    public static final String SELECTED_PAGE = "selected_page";

    private Fragment mFragment;

    private ArrayAdapter<String> mNavigationAdapter;
    private ActionBar.OnNavigationListener mOnNavigationListener;

    private MenuItem mToggleItem;

    private boolean mViewsInitialised;

    private String mShowAllText;
    private String mShowSavedText;

    private List<String> mStateNames = new ArrayList<String>();

    /**
     * Launches with AEMainActivity's overview request code, so the result arrives in its overview
     * branch. The intent used is returned.
     */
    public static Intent startActivity(final Activity activity) {
        final Intent intent =
                new Intent(activity, AEOverviewActivity.class);
        activity.startActivityForResult(intent, AEMainActivity.REQUEST_CODE_OVERVIEW);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.overview_activity);
        // The fragment comes from the layout, and the navigation listener casts it to
        // AEOverviewFragment each time a list item is picked.
        mFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);

        // Activity wide initialisations before the views are initialised
        mShowAllText = getResources().getString(R.string.overview_menu_all);
        mShowSavedText = getResources().getString(R.string.overview_menu_saved);

        // This must follow loading the two labels, because setUpNavigation adds them as its list
        // entries.
        setUpNavigation();


        // Set last, so updateView does nothing until onCreate has finished.
        mViewsInitialised = true;

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AEApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.overview, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, the home button included, acts as Back. The caller gets no result unless
        // selectPage ran first.
        switch (item.getItemId()) {
            default:
                onBackPressed();
                return true;
        }
    }

    private void updateView() {
        if (!mViewsInitialised)
            return;

    }

    @Override
    public void selectPage(int pageno) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(SELECTED_PAGE, pageno);
        // setResult comes before onBackPressed, because the result is delivered when the activity
        // finishes.
        setResult(RESULT_OK, returnIntent);
        onBackPressed();
    }

    private void setUpNavigation() {

        // Position 0 is the all entry and 1 the saved entry, and the listener forwards that
        // position unchanged to toggleShowBookmarks.
        mStateNames.add(mShowAllText);
        mStateNames.add(mShowSavedText);

        mNavigationAdapter =
                new ArrayAdapter<String>(getSupportActionBar().getThemedContext(), R.layout.overview_spinner, mStateNames);
        mNavigationAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        mOnNavigationListener = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
                ((AEOverviewFragment)mFragment).toggleShowBookmarks(itemPosition);
                return true;
            }
        };

        final ActionBar actionBar = getSupportActionBar();
        // List mode puts the adapter's entries in the action bar as a drop-down, and each pick
        // calls the listener above.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(mNavigationAdapter, mOnNavigationListener);
    }


}
