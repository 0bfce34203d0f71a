package nz.co.meldavia.android.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.Serializable;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * An AlertDialog that reports what happens in it as {@link DialogEvent}s to its listener.
 */
public class JSADialog extends AlertDialog {

	// Static Classes ===================================================================================================

	/**
	 * Event of a dialog, named like a property change: it equals a String holding its name.
	 */
	public static class DialogEvent extends JSAPropertyChangeEvent {

		protected final JSADialog mDialog;

		public DialogEvent(JSADialog dialog, String name) {
			super(name);
			mDialog = dialog;
		}
	}

	/**
	 * Lets a caller configure the dialog when it is created, before its content is installed.
	 */
	public interface DialogConfigurator {
		public void configure(JSADialog dialog);
	}

	/**
	 * Receives the events of a dialog fragment on its host activity.
	 */
	public interface DialogFragmentEventListener {
		public void onDialogEvent(int dialogId, Serializable data, DialogEvent event);
	}

	// Instance Variables ===============================================================================================

	private JSAOnEventListener<DialogEvent> mListener;
	private final DialogConfigurator mDialogConfigurator;

	// Constructors =====================================================================================================

	protected JSADialog(Context context) {
		super(context);
		mDialogConfigurator = null;
	}

	protected JSADialog(Context context, int themeResId) {
		super(context, themeResId);
		mDialogConfigurator = null;
	}

	protected JSADialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		this(context, cancelable, cancelListener, null);
	}

	protected JSADialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener, DialogConfigurator dialogConfigurator) {
		super(context, cancelable, cancelListener);
		mDialogConfigurator = dialogConfigurator;
	}

	// Public Methods ===================================================================================================

	public JSAOnEventListener<DialogEvent> getListener() {
		return mListener;
	}

	public void setListener(JSAOnEventListener<DialogEvent> listener) {
		mListener = listener;
	}

	// Protected Methods ================================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (mDialogConfigurator != null) {
			mDialogConfigurator.configure(this);
		}
		super.onCreate(savedInstanceState);
	}

}
