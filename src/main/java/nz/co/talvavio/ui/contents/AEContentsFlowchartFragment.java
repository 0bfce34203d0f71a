/*
 * Lists every entry under the flowcharts chapter as a flat, single-choice list and opens the
 * tapped entry's page. A header text view shows the chapter name with a back icon that calls the
 * activity's back handling. As on the chapters screen, the fragment listens to the application
 * model only between onStart and onStop and rebuilds both lists on each update-contents event.
 * Taps map a row position straight to the flattened entry list.
 */
package nz.co.talvavio.ui.contents;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.talvavio.R;
import nz.co.talvavio.core.AEApplication;
import nz.co.talvavio.core.AEApplicationModel;
import nz.co.talvavio.core.AEConstants;
import nz.co.talvavio.eo.model.AEChapterEntry;
import nz.co.talvavio.eo.model.AEContents;
import nz.co.talvavio.eo.model.AESubChapterEntry;
import nz.co.talvavio.ui.AEMainActivity;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

public class AEContentsFlowchartFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>
{
    /**
     * Header above the list, used as a title and a back button.
     */
    private TextView mTextView;
    
    private AEContents mContents;
    private AEContentsFlowchartAdapter mAdapter;
    private ListView mListView;
    private ProgressBar mEmptyView;

    /**
     * mTitles and mSubChapterEntries are filled side by side, so title i always belongs to entry i
     * and the click handler can use the row position for both.
     */
    private ArrayList<String> mTitles = new ArrayList<String>();
    private ArrayList<AEChapterEntry> mSubChapterEntries = new ArrayList<AEChapterEntry>();

    /**
     * Set last in onActivityCreated so updateView never runs before the adapter exists.
     */
    private boolean mViewsInitialised;

    public static AEContentsFlowchartFragment newInstance()
    {
        return new AEContentsFlowchartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.contents_chapters_fragment, container, false);
        
        mTextView = (TextView) v.findViewById(R.id.separator);
        mListView = (ListView) v.findViewById(android.R.id.list);
        mEmptyView = (ProgressBar) v.findViewById(android.R.id.empty);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle arguments)
    {
        super.onActivityCreated(arguments);

        if(AEApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }

        mTextView.setText(AEConstants.FLOWCHARTS_NAME);
        // Puts the back icon on the left only; the zeros leave the top, right and bottom without
        // drawables.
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
        
        mListView.setOnItemClickListener(new ListItemClickListener());
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setEmptyView(mEmptyView);

        mAdapter = new AEContentsFlowchartAdapter(getActivity(), mTitles);
        mListView.setAdapter(mAdapter);

        mViewsInitialised = true;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Listens only while started; the call to updateView catches up on changes made while the
        // fragment was stopped.
        AEApplication.getApplicationModel().registerListener(this);

        updateView();
    }

    @Override
    public void onStop()
    {
        AEApplication.getApplicationModel().unregisterListener(this);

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

        if(AEApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }

        mContents = AEApplication.getApplicationModel().getContents();

        // Set listview data
        mTitles.clear();
        // Both lists are cleared together to keep their indexes aligned.
        mSubChapterEntries.clear();

        if(mContents != null)
        {
            // Takes the chapter stored at index FLOWCHARTS_ID of Chapters.
            AEChapterEntry chapter = mContents.Chapters.get(AEConstants.FLOWCHARTS_ID);
            List<AESubChapterEntry> subChapters = chapter.SubChapters;
            
            // Flattens the groups in order; with two sub-chapters holding 2 and 3 entries, rows
            // 0–1 come from the first and rows 2–4 from the second.
            for (AESubChapterEntry subChapter : subChapters)
            {
                List<AEChapterEntry> subChapterEntries = subChapter.Chapters;
               
                for (AEChapterEntry subChapterEntry : subChapterEntries)
                {
                    mSubChapterEntries.add(subChapterEntry);
                    mTitles.add(subChapterEntry.Name);
                }
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event)
    {
        if(AEApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }

        // Only a contents update rebuilds the lists; other events are ignored.
        if(event.equals(AEApplicationModel.UPDATE_CONTENTS))
        {
            updateView();
        }
    }

    private class ListItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parentView, View v, int position, long id)
        {
            // Go to selected page
            AEMainActivity activity = (AEMainActivity) getActivity();
            // The position indexes the flattened entries; an entry with Page 3 calls goToPage(2).
            activity.goToPage(mSubChapterEntries.get(position).Page - 1);
        }
    }
}
