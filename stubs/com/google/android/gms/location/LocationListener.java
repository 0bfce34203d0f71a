// A plain stand-in for the Google Play services location API, which no registry here serves: it
// does the work through Android's own android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives the fixes that a {@link LocationClient} delivers, on the main thread.
 */
public interface LocationListener {

	void onLocationChanged(Location location);

}
