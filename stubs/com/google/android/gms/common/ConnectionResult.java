// A plain stand-in for the Google Play services location API, which no registry here serves: it
// does the work through Android's own android.location.LocationManager.
package com.google.android.gms.common;

/**
 * The outcome of a failed connection attempt.
 */
public class ConnectionResult {

	// Constants ========================================================================================================

	/** The service is disabled: the stand-in reports it when no location provider is enabled. */
	public static final int SERVICE_DISABLED = 3;

	// Instance Variables ===============================================================================================

	private final int mStatusCode;

	// Constructors =====================================================================================================

	public ConnectionResult(int statusCode) {
		this.mStatusCode = statusCode;
	}

}
