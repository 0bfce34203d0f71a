package nz.co.meldavia.android.util;

import android.util.Log;

/**
 * Logging through {@link Log}. Messages go under the simple name of the first class given, or
 * under {@link #TAG} when none is given.
 */
public class JSALogUtil {

	// Constants ========================================================================================================

	public static final String TAG = "JSA";

	// Static Methods ===================================================================================================

	/**
	 * Logs the class and method of its caller.
	 */
	public static void currentMethod() {
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		Log.d(TAG, caller.getClassName() + "." + caller.getMethodName() + "()");
	}

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void i(String message) {
		Log.i(TAG, message);
	}

	public static void v(String message, Class<?>... classes) {
		Log.v(tag(classes), message);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}

	public static void e(String message, Throwable throwable) {
		Log.e(TAG, message, throwable);
	}

	public static void e(String message, Throwable throwable, Class<?>... classes) {
		Log.e(tag(classes), message, throwable);
	}

	// Private Methods ==================================================================================================

	private static String tag(Class<?>... classes) {
		return (classes != null && classes.length > 0) ? classes[0].getSimpleName() : TAG;
	}

}
