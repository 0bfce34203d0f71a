// A plain stand-in for the Google Play services location API, which no registry here serves: it
// does the work through Android's own android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Location client: connects when a location provider is enabled, hands out the newest last-known
 * fix and requests updates from the provider that a request's priority picks. Connection
 * callbacks and fixes arrive on the main thread.
 */
public class LocationClient implements GooglePlayServicesClient {

	// Instance Variables ===============================================================================================

	private final LocationManager mLocationManager;
	private final ConnectionCallbacks mConnectionCallbacks;
	private final OnConnectionFailedListener mConnectionFailedListener;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, Updates> mUpdates = new HashMap<LocationListener, Updates>();
	private volatile boolean mConnected;

	// Constructors =====================================================================================================

	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
		this.mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mConnectionCallbacks = connectionCallbacks;
		this.mConnectionFailedListener = connectionFailedListener;
	}

	// Interface Methods ================================================================================================

	/**
	 * Reports the outcome later on the main thread, never within this call.
	 */
	@Override
	public void connect() {
		this.mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (getEnabledProviders().isEmpty()) {
					mConnectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_DISABLED));
				} else {
					mConnected = true;
					mConnectionCallbacks.onConnected(null);
				}
			}
		});
	}

	@Override
	public void disconnect() {
		List<LocationListener> listeners;
		synchronized (this.mUpdates) {
			listeners = new ArrayList<LocationListener>(this.mUpdates.keySet());
		}
		for (LocationListener listener : listeners) {
			this.removeLocationUpdates(listener);
		}
		this.mConnected = false;
	}

	@Override
	public boolean isConnected() {
		return this.mConnected;
	}

	// Public Methods ===================================================================================================

	/**
	 * @return the newest last-known fix of the enabled providers, or null
	 */
	public Location getLastLocation() {
		Location newest = null;
		for (String provider : this.mLocationManager.getProviders(true)) {
			Location location = this.mLocationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		Updates updates = new Updates(request, listener);
		synchronized (this.mUpdates) {
			this.mUpdates.put(listener, updates);
		}
		this.mLocationManager.requestLocationUpdates(this.getProvider(request.mPriority), request.mInterval,
				request.mSmallestDisplacement, updates, Looper.getMainLooper());
		if (request.mExpirationDuration < Long.MAX_VALUE) {
			this.mMainHandler.postDelayed(updates, request.mExpirationDuration);
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		Updates updates;
		synchronized (this.mUpdates) {
			updates = this.mUpdates.remove(listener);
		}
		if (updates != null) {
			this.mLocationManager.removeUpdates(updates);
			this.mMainHandler.removeCallbacks(updates);
		}
	}

	// Private Methods ==================================================================================================

	private List<String> getEnabledProviders() {
		List<String> providers = new ArrayList<String>(this.mLocationManager.getProviders(true));
		providers.remove(LocationManager.PASSIVE_PROVIDER);
		return providers;
	}

	private String getProvider(int priority) {
		if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
			return LocationManager.GPS_PROVIDER;
		}
		if (priority == LocationRequest.PRIORITY_NO_POWER) {
			return LocationManager.PASSIVE_PROVIDER;
		}
		List<String> providers = this.getEnabledProviders();
		if (providers.isEmpty() || providers.contains(LocationManager.NETWORK_PROVIDER)) {
			return LocationManager.NETWORK_PROVIDER;
		}
		return providers.get(0);
	}

	// Inner Classes ====================================================================================================

	/**
	 * One request's updates: passes on the provider's fixes as the request allows, and as a
	 * runnable ends them when the request expires.
	 */
	private class Updates implements android.location.LocationListener, Runnable {

		private final LocationRequest mRequest;
		private final LocationListener mListener;
		private int mCount;
		private long mLastMillis;

		Updates(LocationRequest request, LocationListener listener) {
			this.mRequest = request;
			this.mListener = listener;
		}

		@Override
		public void onLocationChanged(Location location) {
			long now = SystemClock.elapsedRealtime();
			if (this.mCount > 0 && now - this.mLastMillis < this.mRequest.mFastestInterval) {
				return;
			}
			this.mCount++;
			this.mLastMillis = now;
			if (this.mCount >= this.mRequest.mNumUpdates) {
				removeLocationUpdates(this.mListener);
			}
			this.mListener.onLocationChanged(location);
		}

		@Override
		public void run() {
			removeLocationUpdates(this.mListener);
		}
	}

}
