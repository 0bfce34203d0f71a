/*
 * Backs a fast-scrolling list with sticky headers that shows glossary entries. Each row shows the
 * name, plus the definition and the section only when they are not null. Rows are grouped under
 * headers keyed by the first character of the name. For the fast-scroll letters, mIndex maps each
 * first letter to its earliest position, and getPositionForSection looks letters up there through
 * mAlphabet. The list passed to the constructor is kept by reference, so header and section
 * lookups see any later in-place changes to it.
 */
package nz.co.talvavio.ui.glossary;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import nz.co.talvavio.R;
import nz.co.talvavio.eo.model.AEGlossaryEntry;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AEGlossaryAdapter extends JSACustomArrayAdapter<AEGlossaryEntry, AEGlossaryAdapter.GlossaryWrapper> implements StickyListHeadersAdapter, SectionIndexer {
    private List<AEGlossaryEntry> mGlossaryEntries;
    /**
     * Maps a one-character name prefix to the lowest list position whose name starts with it, such
     * as "A" to 0.
     */
    private HashMap<String, Integer> mIndex = new HashMap<String, Integer>();
    /**
     * Fixed section labels for fast scroll; a section index is a position in this array, so 2
     * means "C". Only uppercase keys in mIndex can match these labels.
     */
    private String[] mAlphabet = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

    public static class GlossaryWrapper extends JSACustomRowWrapper {
        private TextView mName;
        private TextView mDefinition;
        private TextView mSection;

        public GlossaryWrapper(View row) {
            super(row);

            mName = (TextView) row.findViewById(R.id.name_textview);
            mDefinition = (TextView) row.findViewById(R.id.definition_textview);
            mSection = (TextView) row.findViewById(R.id.section_textview);
        }
    }

    public AEGlossaryAdapter(Context context, List<AEGlossaryEntry> glossaryEntries) {
        super(GlossaryWrapper.class, context, R.layout.glossary_row, glossaryEntries);
        mGlossaryEntries = glossaryEntries;

        int size = mGlossaryEntries.size();
        // Walks backwards so earlier positions overwrite later ones. For example, with "Apple" at
        // 0 and "Axe" at 1, A is first set to 1 and then to 0. Every name must be non-empty, or
        // substring throws.
        for (int i = size - 1; i >= 0; i--) {
            String element = mGlossaryEntries.get(i).Name;
            mIndex.put(element.substring(0, 1), i);
        }
    }

    @Override
    protected void updateRow(GlossaryWrapper wrapper, AEGlossaryEntry entry) {
        // Both views are made visible first, so a reused wrapper whose views were hidden for an
        // earlier entry shows them again.
        wrapper.mDefinition.setVisibility(View.VISIBLE);
        wrapper.mSection.setVisibility(View.VISIBLE);

        wrapper.mName.setText(entry.Name);

        if (entry.Definition == null) {
            wrapper.mDefinition.setVisibility(View.GONE);
        } else {
            wrapper.mDefinition.setText(entry.Definition);
        }

        if (entry.Section == null) {
            wrapper.mSection.setVisibility(View.GONE);
        } else {
            // A section such as 3.2 is shown as "(3.2)".
            wrapper.mSection.setText("(" + entry.Section + ")");
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;

        // The header layout is inflated only when there is no view to reuse, and its TextView is
        // cached in the tag.
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = getLayoutInflater().inflate(R.layout.glossary_header_row, parent, false);

            holder.text = (TextView) convertView.findViewById(R.id.title_textview);

            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // set header text as first char in name
        String headerText = String.valueOf(mGlossaryEntries.get(position).Name.charAt(0));
        holder.text.setText(headerText);
        return convertView;
    }

    /**
     * The first character is widened to a long, so 'A' gives 65. Adjacent entries with the same id
     * share one header, and 'a' and 'A' get separate headers.
     */
    @Override
    public long getHeaderId(int position) {
        // return the first character of the name as ID because this is what headers are based upon
        return mGlossaryEntries.get(position).Name.charAt(0);
    }

    class HeaderViewHolder {
        TextView text;
    }

    /**
     * Rebuilds the letter positions from the list as it is now, then returns the fixed A to Z
     * labels.
     */
    @Override
    public Object[] getSections() {
        int size = mGlossaryEntries.size();
        for (int i = size - 1; i >= 0; i--) {
            String element = mGlossaryEntries.get(i).Name;
            mIndex.put(element.substring(0, 1), i);
        }

        return mAlphabet;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        Integer position = null;

        // A letter with no entries maps to the first entry of the next letter that has some. For
        // example, with no C entries, section 2 jumps to the first D. With none up to Z, it goes
        // to the last entry.
        while (position == null && sectionIndex < mAlphabet.length) {
            String letter = mAlphabet[sectionIndex];
            position = mIndex.get(letter);

            if (position != null) {
                return position;
            } else {
                sectionIndex++;
            }
        }

        return mGlossaryEntries.size() - 1;
    }

    /**
     * Every position reports section 0.
     */
    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }
}
