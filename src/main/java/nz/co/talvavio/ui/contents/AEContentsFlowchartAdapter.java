package nz.co.talvavio.ui.contents;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import nz.co.talvavio.R;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

/**
 * Renders flowchart titles with the same row layout as the chapters list, but binds only the title
 * text.
 */
public class AEContentsFlowchartAdapter extends JSACustomArrayAdapter<String, AEContentsFlowchartAdapter.FlowchartWrapper>
{
    /**
     * Constructor which accepts and initialises a list of data which will be rendered by this adapter.
     * 
     * @param titles List of flowchart titles to render
     */
    public AEContentsFlowchartAdapter(Context context, List<String> titles)
    {
        super(FlowchartWrapper.class, context, R.layout.contents_chapters_row, titles);
    }

    /**
     * Updates the contents of the TextView inside a row on a ListView
     * 
     * @param wrapper Wrapper for the row to update
     * @param title The data used to fill the contents of the wrapper
     */
    @Override
    protected void updateRow(FlowchartWrapper wrapper, String title)
    {
        wrapper.mTextView.setText(title);

        // Selected state is set on every bind so a marquee-ellipsized title keeps scrolling on
        // reused rows.
        wrapper.mTextView.setSelected(true);
    }

    /**
     * Wrapper holding a ListView selectable row and its column.
     */
    public static class FlowchartWrapper extends JSACustomRowWrapper
    {
        private TextView mTextView;

        /**
         * Initialiser - loads the children
         * 
         * @param row Layout reference for the row
         */
        public FlowchartWrapper(View row)
        {
            super(row);

            mTextView = (TextView) row.findViewById(R.id.title_textview);
        }
    }
}
