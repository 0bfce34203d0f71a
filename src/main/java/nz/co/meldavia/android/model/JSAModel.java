package nz.co.meldavia.android.model;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 * Base class of an application's model. Its setters dispatch a {@link JSAPropertyChangeEvent}
 * named after the property that changed; every registered listener receives it on the UI thread,
 * whichever thread the setter ran on.
 */
public class JSAModel {

	// Instance Variables ===============================================================================================

	protected final Context mContext;
	private final List<JSAOnEventListener<JSAPropertyChangeEvent>> mListeners = new CopyOnWriteArrayList<JSAOnEventListener<JSAPropertyChangeEvent>>();

	// Constructors =====================================================================================================

	public JSAModel(Context context) {
		mContext = context;
	}

	// Public Methods ===================================================================================================

	/**
	 * Registering a listener twice has no further effect.
	 */
	public void registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
		mListeners.remove(listener);
	}

	/**
	 * Sends the event on the UI thread: at once when called there, posted otherwise. The listeners
	 * registered when it is delivered receive it.
	 */
	public void dispatchEvent(String propertyName) {
		final JSAPropertyChangeEvent event = new JSAPropertyChangeEvent(propertyName);
		JSAThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (JSAOnEventListener<JSAPropertyChangeEvent> listener : mListeners) {
					listener.onEvent(event);
				}
			}
		});
	}

}
