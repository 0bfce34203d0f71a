package nz.co.talvavio.ui.contents;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nz.co.talvavio.R;
import nz.co.talvavio.core.AEConstants;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

/**
 * Renders each contents chapter as one row, using the chapter name string itself as the row data.
 */
public class AEContentsChaptersAdapter extends JSACustomArrayAdapter<String, AEContentsChaptersAdapter.ChapterWrapper>
{
    /**
     * Constructor which accepts and initialises a list of data which will be rendered by this adapter.
     * 
     * @param chapters List of contents chapters data to render
     */
    public AEContentsChaptersAdapter(Context context, List<String> chapters)
    {
        super(ChapterWrapper.class, context, R.layout.contents_chapters_row, chapters);
    }

    /**
     * Updates the contents of the ImageView and TextView inside a row on a ListView
     * 
     * @param wrapper Wrapper for the row to update
     * @param chapter The data used to fill the contents of the wrapper
     */
    @Override
    protected void updateRow(ChapterWrapper wrapper, String chapter)
    {
        wrapper.mTextView.setText(chapter);
        
        // Only these two exact titles show the right-hand image, so renaming either chapter in the
        // contents changes which rows get it.
        if(chapter.equals(AEConstants.COMMON_EYE_CONDITIONS_NAME) || chapter.equals(AEConstants.FLOWCHARTS_NAME))
        {
            wrapper.mImageView.setVisibility(View.VISIBLE);
        }
        else
        {
            wrapper.mImageView.setVisibility(View.GONE);
        }

        // The selected state is set on every bind; a marquee-ellipsized title only scrolls while
        // its text view is selected.
        wrapper.mTextView.setSelected(true);
    }

    /**
     * Wrapper holding a ListView selectable row and its column.
     */
    public static class ChapterWrapper extends JSACustomRowWrapper
    {
        private ImageView mImageView;
        private TextView mTextView;
        
        /**
         * Initialiser - loads the children
         * 
         * @param row Layout reference for the row
         */
        public ChapterWrapper(View row)
        {
            super(row);
            
            mTextView = (TextView) row.findViewById(R.id.title_textview);
            mImageView = (ImageView) row.findViewById(R.id.right_imageview);
        }
    }
}
