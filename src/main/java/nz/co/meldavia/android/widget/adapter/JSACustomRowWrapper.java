package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.view.View;

/**
 * Holds the child views of one row, looked up once when the row is inflated, so that binding an
 * item to a reused row needs no findViewById. Subclasses declare a (Context, View) or a (View)
 * constructor, which {@link JSACustomArrayAdapter} calls.
 */
public abstract class JSACustomRowWrapper {

	// Instance Variables ===============================================================================================

	protected final Context mContext;
	protected final View mRow;

	// Constructors =====================================================================================================

	public JSACustomRowWrapper(Context context, View row) {
		mContext = context;
		mRow = row;
	}

	public JSACustomRowWrapper(View row) {
		this(row.getContext(), row);
	}

}
