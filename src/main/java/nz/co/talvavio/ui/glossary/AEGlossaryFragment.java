package nz.co.talvavio.ui.glossary;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.talvavio.R;
import nz.co.talvavio.core.AEApplication;
import nz.co.talvavio.core.AEApplicationModel;
import nz.co.talvavio.eo.model.AEContents;
import nz.co.talvavio.eo.model.AEGlossary;
import nz.co.talvavio.eo.model.AEGlossaryEntry;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AEGlossaryFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {
    public static final String STORED_LIST_POSITION = "selection";
    /**
     * The adapter holds this same list, so it must be changed in place, never replaced, with
     * notifyDataSetChanged called after each change.
     */
    private List<AEGlossaryEntry> mGlossaryEntries = new ArrayList<AEGlossaryEntry>();
    private AEGlossaryAdapter mAdapter;
    private StickyListHeadersListView mListView;
    private ProgressBar mProgressBar;
    private TextView mEmptyTextView;
    private FragmentListener mFragmentListener;
    /**
     * False until onActivityCreated has built the adapter; updateView does nothing before then.
     */
    private boolean mViewsInitialised;
    /**
     * First visible row to restore after a reload. It is set on save and when search opens, and it
     * survives recreation because the instance is retained.
     */
    private int mSavedPosition = 0;


    public interface FragmentListener {

        public void goToPage(int pageno);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.glossary_fragment, container, false);

        mListView = (StickyListHeadersListView) v.findViewById(R.id.list);
        mProgressBar = (ProgressBar) v.findViewById(R.id.empty);
        mEmptyTextView = (TextView) v.findViewById(R.id.empty_textview);

        return v;
    }

    private class ListItemClickListener implements ListView.OnItemClickListener {

        /**
         * position indexes mGlossaryEntries, which holds the rows currently shown, filtered or
         * not.
         */
        @Override
        public void onItemClick(AdapterView<?> parentView, View v, int position, long id) {
            // get contents model from app
            AEContents contents = AEApplication.getApplicationModel().getContents();

            // if contents model exists
            if (contents != null) {
                // get section list for the entry selected from list
                String tempSection = mGlossaryEntries.get(position).Section;

                // if section exists
                if( tempSection != null){
                    // break up multiple sections separated with commas and add to list
                    final List<String> sections = Arrays.asList(tempSection.split("\\s*,\\s*"));

                    // if only one section, go to the page index for that section
                    if (sections.size() == 1) {
                        // getPageFromSection returns -1 when no page matches, and then the tap
                        // does nothing.
                        int pageIndex = contents.getPageFromSection(sections.get(0));

                        if (-1 != pageIndex) {
                            mFragmentListener.goToPage(pageIndex);
                        }
                    } else { // multiple sections
                        // show dialog with list of sections to select from
                        showSectionsDialog(contents, sections);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (AEApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        super.onActivityCreated(savedInstanceState);

        // Keeps this instance across configuration changes, so mSavedPosition and the entry list
        // survive.
        super.setRetainInstance(true);

        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        mListView.setOnItemClickListener(new ListItemClickListener());
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // enabling fast scroll
        mListView.setFastScrollEnabled(true);

        // init adapter
        mAdapter = new AEGlossaryAdapter(getActivity(), mGlossaryEntries);
        // The adapter wraps mGlossaryEntries while it is still empty; updateView in onStart fills
        // it.
        mListView.setAdapter(mAdapter);

        mViewsInitialised = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Register before updateView so a glossary that finishes loading later still triggers a
        // refresh. onStop removes the registration.
        AEApplication.getApplicationModel().registerListener(this);

        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();

        AEApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (AEApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save current position of list
        mSavedPosition = mListView.getFirstVisiblePosition();

        outState.putInt(STORED_LIST_POSITION, mListView.getFirstVisiblePosition());
    }

    private void updateView() {
        if (!isAdded() || !mViewsInitialised) {
            return;
        }

        // A null glossary means it is not loaded yet: the list stays empty and hidden, and the
        // progress bar shows.
        AEGlossary glossary = AEApplication.getApplicationModel().getGlossary();

        // delete first
        mGlossaryEntries.clear();

        // check empty or not
        if (null != glossary) {
            List<AEGlossaryEntry> entries = glossary.Entries;

            for (AEGlossaryEntry glossaryEntry : entries) {
                mGlossaryEntries.add(glossaryEntry);
            }
        }

        mListView.setVisibility(null == glossary ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(null != glossary ? View.GONE : View.VISIBLE);
        // The whole list is shown again, so a search's empty message goes.
        mEmptyTextView.setVisibility(View.GONE);

        mAdapter.notifyDataSetChanged();

        // Restore after notifying, so the position applies to the new data.
        mListView.setSelection(mSavedPosition);
    }


    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        if (AEApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        if (event.equals(AEApplicationModel.UPDATE_GLOSSARY)) {
            updateView();
        }
    }

    // builds a dialog with a list of pages to go to if there is more than one section
    private void showSectionsDialog(final AEContents contents, final List<String> sections) {
        // chapters stays in the same order as sections, so a dialog row position picks the
        // matching section.
        final List<String> chapters = new ArrayList<String>(sections.size());

        // get full chapter names from section indices
        for(int i=0; i < sections.size(); i++){
            chapters.add(contents.getFullNameFromIndex(sections.get(i)));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater ltInflater = getActivity().getLayoutInflater();
        View view = ltInflater.inflate(R.layout.glossary_dialog, null);
        builder.setView(view);
        final AlertDialog alert = builder.create();

        ListView dialogListView = (ListView) view.findViewById(R.id.listview);

        // setup onclick
        dialogListView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int pageIndex = contents.getPageFromSection(sections.get(position));

                if (-1 != pageIndex) {
                    alert.dismiss();
                    mFragmentListener.goToPage(pageIndex);
                }
            }
        });

        // set adapter with the full chapter names
        AEGlossaryDialogAdapter dialogAdapter = new AEGlossaryDialogAdapter(getActivity(), chapters);
        dialogListView.setAdapter(dialogAdapter);

        alert.show();
    }

    // performs a search on the glossary entries and updates the screen
    public void performSearch(String searchString) {
        AEGlossary glossary = AEApplication.getApplicationModel().getGlossary();

        // if glossary details exist then do check
        if (null != glossary) {
            // delete first
            mGlossaryEntries.clear();

            List<AEGlossaryEntry> entries = glossary.Entries;
            // if nothing to search then copy whole list, else find matches
            if(TextUtils.isEmpty(searchString)) {
                mGlossaryEntries.addAll(entries);
            } else {
                for (AEGlossaryEntry glossaryEntry : entries) {
                    if (glossaryEntry.contains(searchString)) {
                        mGlossaryEntries.add(glossaryEntry);
                    }
                }
            }

            if (AEApplication.isDebugging()) {
                JSALogUtil.d("search entries found: "+mGlossaryEntries.size());
            }

            // show empty message if no entries found
            mEmptyTextView.setVisibility( mGlossaryEntries.size() == 0 ? View.VISIBLE : View.GONE);
            mListView.setVisibility(mGlossaryEntries.size() == 0 ? View.GONE : View.VISIBLE);

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Must run before the first performSearch, while the list is still unfiltered.
     */
    public void searchViewOpened() {
        // save current position of list
        mSavedPosition = mListView.getFirstVisiblePosition();
    }

    // update screen when search closes and go back to original position
    public void searchViewClosed() {
        updateView();
    }
}
