/*
 * Fills a dialog list with full chapter strings, splitting each one at its second hyphen into an
 * index and a title.
 */
package nz.co.talvavio.ui.glossary;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import nz.co.talvavio.R;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class AEGlossaryDialogAdapter extends JSACustomArrayAdapter<String, AEGlossaryDialogAdapter.SectionWrapper> {
    public static class SectionWrapper extends JSACustomRowWrapper {
        private TextView mIndexTextView;
        private TextView mTitleTextView;

        public SectionWrapper(View row) {
            super(row);

            mIndexTextView = (TextView) row.findViewById(R.id.index_textview);
            mTitleTextView = (TextView) row.findViewById(R.id.title_textview);
        }
    }

    public AEGlossaryDialogAdapter(Context context, List<String> sections) {
        super(SectionWrapper.class, context, R.layout.contents_sub_chapters_row, sections);
    }

    @Override
    protected void updateRow(SectionWrapper wrapper, String chapter) {
        // Take "3 - 2 - Safety". The first hyphen is at 2 and the second at 6, so the index is the
        // text before position 5, "3 - 2", and the title starts at 8, "Safety". Each string needs
        // two hyphens with one character on each side of the second.
        String index = chapter.substring(0, chapter.indexOf("-", chapter.indexOf("-")+1)-1);
        String title = chapter.substring(chapter.indexOf("-", chapter.indexOf("-")+1)+2);

        wrapper.mIndexTextView.setText(index);
        wrapper.mTitleTextView.setText(title);
        // Selecting the title lets a long title scroll when its layout uses marquee ellipsizing.
        wrapper.mTitleTextView.setSelected(true);
    }
}
