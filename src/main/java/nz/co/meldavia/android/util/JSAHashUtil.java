package nz.co.meldavia.android.util;

/**
 * Utility class for building hash codes.
 */
public class JSAHashUtil {

	// Static Methods ===================================================================================================

	public static int hashCode(boolean value) {
		return value ? 1231 : 1237;
	}

}
