/*
 * Wraps the creation and display of an Android Toast in a Runnable, so the toast is made and shown
 * on whatever thread the posting Handler serves. Constructors chain down to the six-argument one,
 * which fills in the defaults (short duration, bottom-centre gravity, zero offsets) and stores
 * everything in final fields. The static show overloads null-check their inputs and post a new
 * instance. run calls the overridable build and shows the result, which is the hook the debug
 * subclass uses.
 */
package nz.co.meldavia.android.runnable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Simple {@link java.lang.Runnable} that shows a Toast notification when it's {@link #run()} method is called.
 *
 */
public class JSAShowToastRunnable implements Runnable {

	// Constants ========================================================================================================

	private static final int DEFAULT_GRAVITY = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

	// Instance Variables ===============================================================================================

	private final Context mContext;
	private final CharSequence mText;
	/**
	 * Passed unchanged to Toast.makeText; the shorter constructors set it to Toast.LENGTH_SHORT.
	 */
	private final int mDuration;
	/**
	 * Gravity flags and offsets for Toast.setGravity; unless given, they are DEFAULT_GRAVITY with
	 * offsets 0 and 0.
	 */
	private final int mGravity;
	private final int mXOffset;
	private final int mYOffset;

	// Constructors =====================================================================================================

	public JSAShowToastRunnable(Context context, CharSequence text) {
		this(context, text, Toast.LENGTH_SHORT);
	}

	public JSAShowToastRunnable(Context context, int textResId) {
		// The string is resolved now with the given context, so a missing resource ID throws in
		// the constructor rather than later on the handler's thread.
		this(context, context.getString(textResId), Toast.LENGTH_SHORT);
	}

	public JSAShowToastRunnable(Context context, int textResId, int duration) {
		this(context, context.getString(textResId), duration);
	}

	public JSAShowToastRunnable(Context context, CharSequence text, int duration) {
		// Every constructor ends up here. For example, (context, "Saved") becomes duration
		// LENGTH_SHORT, gravity BOTTOM | CENTER_HORIZONTAL and offsets 0, 0.
		this(context, text, duration, DEFAULT_GRAVITY, 0, 0);
	}

	public JSAShowToastRunnable(Context context, CharSequence text, int duration, int gravity, int xOffset, int yOffset) {
		// Only the application context is kept, so a runnable waiting in the Handler queue does
		// not hold on to an Activity passed in as context.
		this.mContext = context.getApplicationContext();
		this.mText = text;
		this.mDuration = duration;
		this.mGravity = gravity;
		this.mXOffset = xOffset;
		this.mYOffset = yOffset;
	}

	// Static Methods ===================================================================================================

	public static void show(Context context, Handler handler, CharSequence text) {
		// Nulls are rejected on the calling thread with a named message before anything is posted,
		// so the failure points at the caller.
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		if (handler == null) {
			throw new NullPointerException("handler cannot be null");
		}
		if (text == null) {
			throw new NullPointerException("text cannot be null");
		}
		handler.post(new JSAShowToastRunnable(context, text));
	}

	public static void show(Context context, Handler handler, int textResId) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		if (handler == null) {
			throw new NullPointerException("handler cannot be null");
		}
		// No text check is needed: the constructor looks the text up from the resource ID before
		// posting.
		handler.post(new JSAShowToastRunnable(context, textResId));
	}

	public static void show(Context context, Handler handler, int textResId, int duration) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		if (handler == null) {
			throw new NullPointerException("handler cannot be null");
		}
		handler.post(new JSAShowToastRunnable(context, textResId, duration));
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
		handler.post(new JSAShowToastRunnable(context, text, duration));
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
		handler.post(new JSAShowToastRunnable(context, text, duration, gravity, xOffset, yOffset));
	}

	// Protected Methods ================================================================================================

	@SuppressLint("ShowToast")
	protected Toast build() {
		// A new Toast is made on each call, so running the same instance twice shows two separate
		// toasts. The SuppressLint covers a Toast returned unshown, since run or a subclass shows
		// it.
		Toast toast = Toast.makeText(this.mContext, this.mText, this.mDuration);
		toast.setGravity(this.mGravity, this.mXOffset, this.mYOffset);
		return toast;
	}

	/**
	 * Final, so subclasses can read the stored application context but cannot replace it.
	 */
	protected final Context getContext() {
		return this.mContext;
	}

	// Interface Methods ================================================================================================

	@Override
	public void run() {
		// build is overridable, so a subclass can change how the toast is made without repeating
		// this show step, or can skip both by overriding run.
		Toast toast = this.build();
		toast.show();
	}

}
