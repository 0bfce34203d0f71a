// A plain stand-in for the Google Play services location API, which no registry here serves: it
// does the work through Android's own android.location.LocationManager.
package com.google.android.gms.location;

/**
 * What a {@link LocationClient} should deliver: which kind of provider, how often, how far apart,
 * how many fixes and for how long. By default: balanced priority, every hour (at most every ten
 * minutes), any distance, unlimited updates, no expiration.
 */
public class LocationRequest {

	// Constants ========================================================================================================

	/** The GPS provider. */
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	/** The network provider, or else any enabled one. */
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	/** The network provider, or else any enabled one. */
	public static final int PRIORITY_LOW_POWER = 104;
	/** Only the fixes other requests cause: the passive provider. */
	public static final int PRIORITY_NO_POWER = 105;

	// Instance Variables ===============================================================================================

	int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
	long mInterval = 60 * 60 * 1000;
	long mFastestInterval = 10 * 60 * 1000;
	float mSmallestDisplacement;
	int mNumUpdates = Integer.MAX_VALUE;
	long mExpirationDuration = Long.MAX_VALUE;

	// Public Methods ===================================================================================================

	public LocationRequest setPriority(int priority) {
		this.mPriority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		this.mInterval = millis;
		return this;
	}

	/**
	 * An update that arrives sooner than this after the previous delivered one is dropped.
	 */
	public LocationRequest setFastestInterval(long millis) {
		this.mFastestInterval = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		this.mSmallestDisplacement = meters;
		return this;
	}

	public LocationRequest setNumUpdates(int numUpdates) {
		this.mNumUpdates = numUpdates;
		return this;
	}

	/**
	 * Updates stop this long after they were requested.
	 */
	public LocationRequest setExpirationDuration(long millis) {
		this.mExpirationDuration = millis;
		return this;
	}

}
