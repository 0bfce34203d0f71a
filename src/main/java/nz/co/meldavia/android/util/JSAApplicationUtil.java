package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Utility class for facts about the running application.
 */
public class JSAApplicationUtil {

	// Static Methods ===================================================================================================

	/**
	 * @return true when the application is built debuggable
	 */
	public static boolean isDebugBuild(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

}
