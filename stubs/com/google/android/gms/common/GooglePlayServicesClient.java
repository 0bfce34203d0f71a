// A plain stand-in for the Google Play services location API, which no registry here serves: it
// does the work through Android's own android.location.LocationManager.
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * A client that connects asynchronously and reports the outcome, on the main thread, to its
 * callbacks.
 */
public interface GooglePlayServicesClient {

	void connect();

	void disconnect();

	boolean isConnected();

	interface ConnectionCallbacks {

		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {

		void onConnectionFailed(ConnectionResult result);
	}

}
