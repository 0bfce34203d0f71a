package nz.co.talvavio.ui.contents;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import nz.co.talvavio.R;
import nz.co.talvavio.eo.model.AEChapterEntry;
import nz.co.talvavio.eo.model.AESubChapterEntry;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Sticky-header adapter. Rows are chapter entries; headers are sub-chapter groups, identified by
 * the number before the first '-' in each entry's Index.
 */
public class AEContentsSubChaptersAdapter extends JSACustomArrayAdapter<AEChapterEntry, AEContentsSubChaptersAdapter.ChapterWrapper>
        implements StickyListHeadersAdapter
{
    private List<AESubChapterEntry> mSubChapters;
    private List<AEChapterEntry> mSubChaptersEntries;

    /**
     * Constructor which accepts and initialises a list of data which will be rendered by this adapter.
     * 
     * @param subChapters List of sub chapters used for the headers
     * @param subChapterEntries List of contents sub chapter entries to render
     */
    public AEContentsSubChaptersAdapter(Context context, List<AESubChapterEntry> subChapters, List<AEChapterEntry> subChapterEntries)
    {
        super(ChapterWrapper.class, context, R.layout.contents_sub_chapters_row, subChapterEntries);
        mSubChapters = subChapters;
        mSubChaptersEntries = subChapterEntries;
    }

    /**
     * Updates the contents of the TextView inside a row on a ListView
     * 
     * @param wrapper Wrapper for the row to update
     * @param subChapterEntry The data used to fill the contents of the wrapper
     */
    @Override
    protected void updateRow(ChapterWrapper wrapper, AEChapterEntry subChapterEntry)
    {
        wrapper.mIndexTextView.setText(subChapterEntry.Index);
        wrapper.mTitleTextView.setText(subChapterEntry.Name);

        wrapper.mIndexTextView.setBackgroundColor(Color.parseColor(
                getVeryTransparentColor(mSubChapters.get((int) getHeaderId(mSubChaptersEntries.indexOf(subChapterEntry)) - 1).Color)));
        wrapper.mTitleTextView.setSelected(true);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent)
    {
        HeaderViewHolder holder;
        // A new header view is inflated only when none is recycled; otherwise the holder stored in
        // its tag is reused.
        if (convertView == null)
        {
            holder = new HeaderViewHolder();
            convertView = getLayoutInflater().inflate(R.layout.contents_sub_chapters_header_row, parent, false);
            holder.index = (TextView) convertView.findViewById(R.id.index_textview);
            holder.text = (TextView) convertView.findViewById(R.id.title_textview);
            convertView.setTag(holder);
        }
        else
        {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // bind the data efficiently with the holder
        holder.index.setText(String.valueOf((int)getHeaderId(position)));
        // Header id N maps to mSubChapters element N-1. The numbers before '-' must therefore
        // start at 1 and follow the sub-chapter list order.
        holder.text.setText(mSubChapters.get((int) getHeaderId(position) - 1).Name);

        holder.index.setBackgroundColor(Color.parseColor(
                getTransparentColor(mSubChapters.get((int) getHeaderId(position) - 1).Color)));
        holder.text.setBackgroundColor(Color.parseColor(
                getTransparentColor(mSubChapters.get((int) getHeaderId(position) - 1).Color)));

        return convertView;
    }

    @Override
    public long getHeaderId(int position)
    {
        // Header number is the part of the index before the first '-'
        String index = mSubChaptersEntries.get(position).Index;
        // Index "3-2" gives header id 3. An Index without '-' makes substring throw, and a
        // non-numeric prefix makes parseInt throw.
        String headerIndex = index.substring(0, index.indexOf('-'));

        return Integer.parseInt(headerIndex);
    }
    
    private String getTransparentColor(String color)
    {
        // Puts alpha E6 (230 of 255, about 90% opaque) in front of a "#RRGGBB" colour: "#336699"
        // becomes "#E6336699". The first character is always dropped.
        return "#E6" + color.substring(1);
    }
    
    private String getVeryTransparentColor(String color)
    {
        // Same as above with alpha 1a (26 of 255, about 10% opaque): "#336699" becomes
        // "#1a336699".
        return "#1a" + color.substring(1);
    }

    /**
     * Wrapper holding a ListView selectable row and its column.
     */
    public static class ChapterWrapper extends JSACustomRowWrapper
    {
        private TextView mIndexTextView;
        private TextView mTitleTextView;

        /**
         * Initialiser - loads the children
         * 
         * @param row Layout reference for the row
         */
        public ChapterWrapper(View row)
        {
            super(row);

            mIndexTextView = (TextView) row.findViewById(R.id.index_textview);
            mTitleTextView = (TextView) row.findViewById(R.id.title_textview);
        }
    }

    class HeaderViewHolder
    {
        TextView index;
        TextView text;
    }
}
