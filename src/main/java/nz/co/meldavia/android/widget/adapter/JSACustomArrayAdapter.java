package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * ArrayAdapter whose rows are inflated from one layout. Each new row gets a wrapper of type W,
 * built once through its (Context, View) or (View) constructor and kept as the row's tag; every
 * bind then calls {@link #updateRow(JSACustomRowWrapper, Object)} with the row's wrapper and item.
 *
 * @param <T> the type of the items
 * @param <W> the type of the row wrapper
 */
public abstract class JSACustomArrayAdapter<T, W extends JSACustomRowWrapper> extends ArrayAdapter<T> {

	// Instance Variables ===============================================================================================

	private final Class<W> mWrapperClass;
	private final int mLayoutResId;
	private final LayoutInflater mLayoutInflater;

	// Constructors =====================================================================================================

	public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int layoutResId, List<T> objects) {
		super(context, layoutResId, objects);
		mWrapperClass = wrapperClass;
		mLayoutResId = layoutResId;
		mLayoutInflater = LayoutInflater.from(context);
	}

	// Public Methods ===================================================================================================

	@Override
	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		W wrapper;
		if (row == null) {
			row = mLayoutInflater.inflate(mLayoutResId, parent, false);
			wrapper = createWrapper(row);
			row.setTag(wrapper);
		} else {
			wrapper = (W) row.getTag();
		}
		updateRow(wrapper, getItem(position));
		return row;
	}

	// Protected Methods ================================================================================================

	protected abstract void updateRow(W wrapper, T item);

	protected LayoutInflater getLayoutInflater() {
		return mLayoutInflater;
	}

	// Private Methods ==================================================================================================

	/**
	 * The wrappers are often nested, even private, classes, so their constructor is made
	 * accessible first.
	 */
	private W createWrapper(View row) {
		try {
			Constructor<W> constructor;
			try {
				constructor = mWrapperClass.getDeclaredConstructor(Context.class, View.class);
				constructor.setAccessible(true);
				return constructor.newInstance(getContext(), row);
			} catch (NoSuchMethodException e) {
				constructor = mWrapperClass.getDeclaredConstructor(View.class);
				constructor.setAccessible(true);
				return constructor.newInstance(row);
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot create row wrapper " + mWrapperClass, e);
		}
	}

}
