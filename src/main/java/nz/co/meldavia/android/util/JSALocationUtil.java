package nz.co.meldavia.android.util;

import android.location.Location;

/**
 * Utility class for working with {@link Location} fixes.
 *
 */
public class JSALocationUtil {

	// Static Methods ===================================================================================================

	/**
	 * Returns the better of two fixes, either of which may be null: a null fix loses, otherwise the
	 * more accurate fix wins, and at equal accuracy the newer one.
	 */
	public static Location betterLocation(Location current, Location candidate) {
		if (candidate == null) {
			return current;
		}
		if (current == null) {
			return candidate;
		}
		if (candidate.getAccuracy() != current.getAccuracy()) {
			return candidate.getAccuracy() < current.getAccuracy() ? candidate : current;
		}
		return candidate.getTime() > current.getTime() ? candidate : current;
	}

}
