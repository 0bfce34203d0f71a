package nz.co.meldavia.android.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Utility class for running work on the UI thread.
 */
public class JSAThreadUtil {

	// Static Methods ===================================================================================================

	/**
	 * Runs the action at once on the main thread; from any other thread it is posted to the main
	 * looper and runs later.
	 */
	public static void runOnUiThread(Runnable action) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run();
		} else {
			new Handler(Looper.getMainLooper()).post(action);
		}
	}

}
