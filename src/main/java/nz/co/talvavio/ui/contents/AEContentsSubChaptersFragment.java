/*
 * Shows the entries of the common eye conditions chapter under sticky headers, one header per
 * sub-chapter, and opens the tapped entry's page. The list is built once in onActivityCreated from
 * whatever contents the application model holds at that moment. Unlike the other contents screens,
 * this fragment registers no listener, so later changes to the contents are not shown. A title
 * view with a back icon calls the activity's back handling.
 */
package nz.co.talvavio.ui.contents;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.talvavio.R;
import nz.co.talvavio.core.AEApplication;
import nz.co.talvavio.core.AEConstants;
import nz.co.talvavio.eo.model.AEChapterEntry;
import nz.co.talvavio.eo.model.AEContents;
import nz.co.talvavio.eo.model.AESubChapterEntry;
import nz.co.talvavio.ui.AEMainActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AEContentsSubChaptersFragment extends Fragment
{
    private AEContents mContents;
    private AEContentsSubChaptersAdapter mAdapter;
    private StickyListHeadersListView mListView;
    private TextView mTextView;

    /**
     * Stays null until onActivityCreated finds non-null contents; it is the same flattened list
     * passed to the adapter.
     */
    private ArrayList<AEChapterEntry> mSubChapterEntries;

    private boolean mViewsInitialised;

    public static AEContentsSubChaptersFragment newInstance()
    {
        return new AEContentsSubChaptersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.contents_sub_chapters_fragment, container, false);

        mListView = (StickyListHeadersListView) v.findViewById(android.R.id.list);
        mTextView = (TextView) v.findViewById(R.id.title);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle arguments)
    {
        super.onActivityCreated(arguments);

        // Puts the back icon on the left of the title only.
        mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_back, 0, 0, 0);
        mTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AEMainActivity activity = (AEMainActivity) getActivity();
                activity.onBackPressed();
            }
        });
        
        // Read once, with no listener registered afterwards, so contents that arrive later do not
        // refresh this screen.
        mContents = AEApplication.getApplicationModel().getContents();

        // Set listview data
        if(mContents != null)
        {
            // Takes the chapter stored at index COMMON_EYE_CONDITIONS_ID of Chapters.
            AEChapterEntry chapter = mContents.Chapters.get(AEConstants.COMMON_EYE_CONDITIONS_ID);
            List<AESubChapterEntry> subChapters = chapter.SubChapters;
            mSubChapterEntries = new ArrayList<AEChapterEntry>();

            // Groups are flattened in order, so all entries of one sub-chapter sit next to each
            // other beneath its header.
            for (AESubChapterEntry subChapter : subChapters)
            {
                List<AEChapterEntry> subChapterEntries = subChapter.Chapters;

                for (AEChapterEntry subChapterEntry : subChapterEntries)
                {
                    mSubChapterEntries.add(subChapterEntry);
                }
            }
            
            // The click listener and adapter are installed only in this branch, so a tap can only
            // happen once mSubChapterEntries has been filled.
            mListView.setOnItemClickListener(new ListItemClickListener());
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            
            // The adapter gets the sub-chapters for the header rows and the flattened entries for
            // the item rows.
            mAdapter = new AEContentsSubChaptersAdapter(getActivity(), subChapters, mSubChapterEntries);
            mListView.setAdapter(mAdapter);
        }
        else
        {
            System.out.println("mContents = null");
        }

        mViewsInitialised = true;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        updateView();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    private void updateView()
    {
        if(!isAdded() || !mViewsInitialised)
        {
            return;
        }
    }

    private class ListItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parentView, View v, int position, long id)
        {
            // Go to selected page
            AEMainActivity activity = (AEMainActivity) getActivity();
            // The position indexes mSubChapterEntries; an entry with Page 7 calls goToPage(6).
            activity.goToPage(mSubChapterEntries.get(position).Page - 1);
        }
    }
}
