/*
 * Hosts the glossary fragment found in its layout and forwards the search item's expand, collapse
 * and query text to it. When the fragment picks a page, the activity hands that page number back
 * to its caller and closes. The menu listeners use the fragment reference looked up in onCreate.
 */
package nz.co.talvavio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import nz.co.talvavio.R;
import nz.co.talvavio.ui.glossary.AEGlossaryFragment;
import nz.co.meldavia.android.appcompat.app.JSAActionBarActivity;

/**
 * Glossary screen started for a result. It returns the chosen page under
 * AEOverviewActivity.SELECTED_PAGE with RESULT_OK.
 */
public class AEGlossaryActivity extends JSAActionBarActivity implements AEGlossaryFragment.FragmentListener {

    private AEGlossaryFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.glossary_activity);
        // The layout must declare the fragment under R.id.fragment, because every listener below
        // calls mFragment without a null check.
        mFragment = (AEGlossaryFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.glossary, menu);

        final MenuItem searchItem = menu.findItem(R.id.search_item);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                mFragment.searchViewOpened();
                // Returning true lets the search item expand; false would keep it collapsed.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mFragment.searchViewClosed();
                // Returning true lets the item collapse, so the fragment's closed state matches
                // the bar.
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mFragment.performSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Searching on every change keeps results live as the user types; submit only
                // repeats the search with the final text. True marks the query as handled.
                mFragment.performSearch(newText);
                return true;
            }
        });

        // True makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void goToPage(int pageno) {
        // Returned under the overview's key, which AEMainActivity reads for both screens.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(AEOverviewActivity.SELECTED_PAGE, pageno);
        setResult(RESULT_OK, returnIntent);
        // finish delivers the result set just above to the starting activity.
        finish();
    }
}
