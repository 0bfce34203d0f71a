package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Utility class for facts about the device.
 */
public class JSADeviceUtil {

	// Static Methods ===================================================================================================

	/**
	 * @return true when the screen size is large or more
	 */
	public static boolean isLarge(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

}
