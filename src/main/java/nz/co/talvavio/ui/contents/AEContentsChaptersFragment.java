/*
 * Shows the top-level chapter names of the app contents as a single-choice list and turns taps
 * into navigation on the host activity. Views are looked up in onCreateView and wired to an
 * adapter in onActivityCreated. Between onStart and onStop the fragment listens to the application
 * model and rebuilds the names from the model's contents each time an update-contents event
 * arrives. A tap either opens one of two sub-chapter screens or jumps to a page. A long press
 * offers the chapter's slug through the system share chooser.
 */
package nz.co.talvavio.ui.contents;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import nz.co.talvavio.R;
import nz.co.talvavio.core.AEApplication;
import nz.co.talvavio.core.AEApplicationModel;
import nz.co.talvavio.core.AEConstants;
import nz.co.talvavio.eo.model.AEChapterEntry;
import nz.co.talvavio.eo.model.AEContents;
import nz.co.talvavio.ui.AEMainActivity;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

public class AEContentsChaptersFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>
{
    /**
     * Latest contents read by updateView; the click handlers index its Chapters by list position,
     * so it must match what mChapters was built from.
     */
    private AEContents mContents;
    private AEContentsChaptersAdapter mAdapter;
    private ListView mListView;
    private ProgressBar mEmptyView;

    /**
     * Row labels handed to the adapter, in the same order as mContents.Chapters, so row i is
     * chapter i.
     */
    private ArrayList<String> mChapters = new ArrayList<String>();

    /**
     * Set last in onActivityCreated; updateView checks it so it never reaches mAdapter before the
     * adapter exists.
     */
    private boolean mViewsInitialised;

    public static AEContentsChaptersFragment newInstance()
    {
        return new AEContentsChaptersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.contents_chapters_fragment, container, false);
        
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

        mListView.setOnItemClickListener(new ListItemClickListener());
        mListView.setOnItemLongClickListener(new ListItemLongClickListener());
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The progress bar stands in for the list while it has no rows, which covers the time
        // before contents arrive or while they are null.
        mListView.setEmptyView(mEmptyView);

        mAdapter = new AEContentsChaptersAdapter(getActivity(), mChapters);
        mListView.setAdapter(mAdapter);

        mViewsInitialised = true;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Registration here is paired with unregistering in onStop, so events arrive only while
        // started; the immediate updateView picks up contents that changed while the fragment was
        // stopped.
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
        // Skips work when detached or before the list and adapter are set up.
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
        mChapters.clear();

        // With null contents mChapters stays empty, so the empty view keeps showing.
        if(mContents != null)
        {
            List<AEChapterEntry> chapters = mContents.Chapters;

            for(AEChapterEntry chapter : chapters)
            {
                mChapters.add(chapter.Name);
            }
        }

        // The list passed to the adapter is refilled in place, so the adapter is told to redraw
        // rather than rebuilt.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event)
    {
        if(AEApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }

        // Other property changes are ignored; only a contents update rebuilds the list.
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
            // The position is compared with chapter ID constants, which works because rows follow
            // the Chapters order; these two rows open a sub-chapter screen instead of a page.
            if (position == AEConstants.FLOWCHARTS_ID)
            {
                ((AEMainActivity)getActivity()).showSubChapters(AEConstants.FLOWCHARTS_ID);
            }
            else if (position == AEConstants.COMMON_EYE_CONDITIONS_ID)
            {
                ((AEMainActivity)getActivity()).showSubChapters(AEConstants.COMMON_EYE_CONDITIONS_ID);
            }
            else
            {
                // Go to selected page
                AEMainActivity activity = (AEMainActivity) getActivity();
                // Passes one less than the entry's Page, so a chapter with Page 12 calls
                // goToPage(11).
                activity.goToPage(mContents.Chapters.get(position).Page - 1);
            }
        }
    }

    private class ListItemLongClickListener implements AdapterView.OnItemLongClickListener
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parentView, View v, int position, long id)
        {
            
            // Looks the chapter up by position in the same way as a normal tap and puts its slug
            // into the shared text.
            String slug = mContents.Chapters.get(position).Slug;
            String shareLink = "http://clinic-app.example://" + slug;
            
            String shareText = "<a href=" + shareLink + "> " + "Check out this chapter" + "</a>";
           
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/html");
            // Html.fromHtml turns the anchor markup into styled text before it is placed in
            // EXTRA_TEXT.
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(shareText));
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_chapter)));
            
            // Returning true marks the long press as handled, so the list does not treat it as an
            // ordinary click as well.
            return true;
        }
    }
}
