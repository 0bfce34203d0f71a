/*
 * Posts toast runnables to a Handler like its parent, but shows the toast only when
 * JSAApplicationUtil reports a debug build at the moment the runnable runs. Each static show
 * overload checks its arguments, wraps them in a new instance and posts it. run then passes the
 * instance to showDebug, which decides whether to build the Toast through the parent's build.
 * Text, duration, gravity and offsets all stay in the parent's fields, so this class adds no state
 * of its own.
 */
package nz.co.meldavia.android.runnable;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import nz.co.meldavia.android.util.JSAApplicationUtil;

/**
 * Subclass of {@link JSAShowToastRunnable} that only shows the {@link Toast} if the application is a debug build in {@link #run()}.
 *
 * @see JSAApplicationUtil#isDebugBuild(Context)
 *
 */
public class JSAShowDebugToastRunnable extends JSAShowToastRunnable {

	// Constructors =====================================================================================================

	public JSAShowDebugToastRunnable(Context context, CharSequence text) {
		super(context, text);
	}

	public JSAShowDebugToastRunnable(Context context, int textResId) {
		// The parent constructor resolves the resource string straight away on the calling thread,
		// so a bad resource ID fails here rather than when the runnable runs.
		super(context, textResId);
	}

	public JSAShowDebugToastRunnable(Context context, int textResId, int duration) {
		super(context, textResId, duration);
	}

	public JSAShowDebugToastRunnable(Context context, CharSequence text, int duration) {
		super(context, text, duration);
	}

	public JSAShowDebugToastRunnable(Context context, CharSequence text, int duration, int gravity, int xOffset, int yOffset) {
		super(context, text, duration, gravity, xOffset, yOffset);
	}

	// Static Methods ===================================================================================================

	public static void show(Context context, Handler handler, CharSequence text) {
		// Each argument is rejected here, on the calling thread and with a message naming it,
		// before any runnable is created or posted.
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		if (handler == null) {
			throw new NullPointerException("handler cannot be null");
		}
		if (text == null) {
			throw new NullPointerException("text cannot be null");
		}
		handler.post(new JSAShowDebugToastRunnable(context, text));
	}

	public static void show(Context context, Handler handler, int textResId) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		if (handler == null) {
			throw new NullPointerException("handler cannot be null");
		}
		// There is no text check in this overload because the text comes from the resource ID,
		// which the constructor resolves before posting.
		handler.post(new JSAShowDebugToastRunnable(context, textResId));
	}

	public static void show(Context context, Handler handler, int textResId, int duration) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		if (handler == null) {
			throw new NullPointerException("handler cannot be null");
		}
		handler.post(new JSAShowDebugToastRunnable(context, textResId, duration));
	}

	public static void show(Context context, Handler handler, CharSequence text, int duration) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		if (handler == null) {
			throw new NullPointerException("handler cannot be null");
		}
		if (text == null) {
			throw new NullPointerException("text cannot be null");
		}
		handler.post(new JSAShowDebugToastRunnable(context, text, duration));
	}

	public static void show(Context context, Handler handler, CharSequence text, int duration, int gravity, int xOffset, int yOffset) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		if (handler == null) {
			throw new NullPointerException("handler cannot be null");
		}
		if (text == null) {
			throw new NullPointerException("text cannot be null");
		}
		// Gravity and offsets are passed unchanged to Toast.setGravity when the parent's build
		// runs.
		handler.post(new JSAShowDebugToastRunnable(context, text, duration, gravity, xOffset, yOffset));
	}

	// Public Methods ===================================================================================================

	@Override
	public void run() {
		// getContext returns the application context that the parent stored, so the debug check
		// uses the same context the toast is built with.
		JSAShowDebugToastRunnable.showDebug(this.getContext(), this);
	}

	// Private Methods ==================================================================================================

	private static void showDebug(Context context, JSAShowDebugToastRunnable runnable) {
		// The build type is checked on every run, on the handler's thread. In a non-debug build no
		// Toast is created at all, although the text was already resolved when the runnable was
		// constructed.
		if (JSAApplicationUtil.isDebugBuild(context)) {
			Toast toast = runnable.build();
			toast.show();
		}
	}

}
