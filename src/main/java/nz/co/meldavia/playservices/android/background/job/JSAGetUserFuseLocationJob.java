package nz.co.meldavia.playservices.android.background.job;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public abstract class JSAGetUserFuseLocationJob extends JSABackgroundJob.SimpleAsynchronousBackgroundJob<Void>
	implements GooglePlayServicesClient.ConnectionCallbacks,GooglePlayServicesClient.OnConnectionFailedListener {
	public static final String		LOCATION_PRIORITY="location_request_type";
	public static final String		GET_LAST_LOCATION="get_last_location";
	/**
	 * Durations are in milliseconds: 2 minutes to search, 5 minutes before a last fix counts as
	 * stale, and 24 hours before it is too old to report.
	 */
	protected static final long		MAX_SEARCH_DURATION=1000*60*2;
	protected static final long		REFRESH_DURATION=1000*60*5;
	protected static final long		EXPIRATION_DURATION=1000*60*60*24;
	/**
	 * Accuracies are in metres. The reported limit must stay at or above the accepted limit, or no
	 * reported fix could end the search.
	 */
	protected static final long		MAX_REPORTED_ACCURACY=1024;
	protected static final long 	MAX_ACCEPTED_ACCURACY=256;

	/**
	 * A null here leaves the LocationRequest default in place for that setting.
	 */
	protected static final Float	SMALLEST_DISPLACEMENT=null;
	protected static final Long		FASTEST_INTERVAL=null;
	protected static final Long		UPDATE_INTERVAL=null;
	protected static final Integer	NUMBER_UPDATES=null;

	protected int					mLocationRequestPriority=LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
	protected LastLocationMode		mLastLocationMode=LastLocationMode.DISABLED;
	protected Float					mSmallestDisplacement=SMALLEST_DISPLACEMENT;
	protected Long					mFastestUpdateInterval=FASTEST_INTERVAL;
	protected Long					mUpdateInterval=UPDATE_INTERVAL;
	protected Integer				mNumberUpdates=NUMBER_UPDATES;
	protected long					mMaxSearchDuration=MAX_SEARCH_DURATION;
	protected long					mRefreshDuration=REFRESH_DURATION;
	protected long					mExpirationDuration=EXPIRATION_DURATION;
	protected long					mMaxReportedAccuracy=MAX_REPORTED_ACCURACY;
	protected long					mMaxAcceptedAccuracy=MAX_ACCEPTED_ACCURACY;
	protected LocationClient		mLocationClient;
	protected LocationListener		mListener;
	protected JSATickerRunnable		mTickerRunnable;
	protected Location				mBestLocation;
	protected Context				mContext;
	protected Handler				mUiThreadHandler;

	public enum LastLocationMode {
		DISABLED,
		LAST_LOCATION_OR_NULL,
		LAST_LOCATION_OR_POLL
	}

	public static Bundle buildBundle(boolean getLastLocation) {
		return JSAGetUserFuseLocationJob.buildBundle(getLastLocation ? LastLocationMode.LAST_LOCATION_OR_NULL : LastLocationMode.DISABLED);
	}

	public static Bundle buildBundle(LastLocationMode mode) {
		if (mode == null) throw new IllegalArgumentException();
		Bundle bundle = new Bundle();
		bundle.putString(GET_LAST_LOCATION, mode.name());
		return bundle;
	}

	public static Bundle buildBundle(int locationRequestPriority) {
		Bundle bundle = new Bundle();
		bundle.putInt(LOCATION_PRIORITY, locationRequestPriority);
		return bundle;
	}

	@Override
	public Void execute(Context context, Bundle args, Handler uiThreadHandler) throws Exception {
		mContext = context;
		mUiThreadHandler = uiThreadHandler;

		if(args!=null&&args.containsKey(LOCATION_PRIORITY)) {
			mLocationRequestPriority=args.getInt(LOCATION_PRIORITY);
		}
		if(args!=null&&args.containsKey(GET_LAST_LOCATION)) {
			// valueOf throws on a name that is not a LastLocationMode constant.
			mLastLocationMode=LastLocationMode.valueOf(args.getString(GET_LAST_LOCATION));
		}

		boolean fine_permission = mContext.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION,
				mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		boolean coarse_permission = mContext.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION,
				mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		// Either fine or coarse permission is enough to proceed.
		if(!fine_permission&&!coarse_permission) throw new Exception("No location permissions");

		mLocationClient=new LocationClient(context,this,this);
		mLocationClient.connect(); // Connect the client.

		// The job returns at once. Completion is signalled only through onTerminate and the job
		// terminator, from a connection callback, the listener or the timeout.
		return null;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		JSALogUtil.i("Location Client: Connected");
		long time=System.currentTimeMillis();
		Location location=mLocationClient.getLastLocation();

		boolean hasLocation=location!=null;
		boolean accurateEnough=hasLocation&&location.getAccuracy()<=mMaxAcceptedAccuracy;
		boolean hasRecentLastLocation=hasLocation&&time-location.getTime()<mRefreshDuration;
		boolean permitLastLocation_poll=mLastLocationMode==LastLocationMode.LAST_LOCATION_OR_POLL&&hasLocation;
		boolean permitLastLocation_noPoll=mLastLocationMode==LastLocationMode.LAST_LOCATION_OR_NULL;

		// LAST_LOCATION_OR_NULL accepts the last location even when it is null, so
		// onLocationRetrieved and onTerminate can receive null here. LAST_LOCATION_OR_POLL accepts
		// it only when one exists, and otherwise falls through to polling.
		if((accurateEnough&&hasRecentLastLocation)||permitLastLocation_noPoll||permitLastLocation_poll) {
			//the last user location provided is accurate enough and is recent enough for our purposes.
			mBestLocation=location;
			onLocationRetrieved(mBestLocation);
			if(mListener!=null) {
				mLocationClient.removeLocationUpdates(mListener);
			}
			mLocationClient.disconnect();
			onTerminate(mBestLocation);
			if(getJobTerminator()!=null) getJobTerminator().terminate();
		} else {
			//the last location provided isn't good enough...
			if(hasLocation&&location.getAccuracy()<=mMaxReportedAccuracy&&time-location.getTime()<mExpirationDuration) {
				//we hand over back to the job the last location received if:
				// - it is within the max reported accuracy
				// - the age of the fix is below the expiration duration.
				//if the caller is happy with the last location, they could just keep it and move along with their
				//logic. Typically they may want to wait for better to come along.
				onLocationRetrieved(location);
				// Seeding mBestLocation means the timeout path still has this fix to hand to
				// onTerminate if no better update arrives.
				mBestLocation=location;
			}
			Handler locationServiceHandler=getLocationServiceHandler(mUiThreadHandler);
			// Set up a timed callback to exit just in case its taking a while to get a fix.
			mTickerRunnable=new JSATickerRunnable(locationServiceHandler,mMaxSearchDuration) {
				@Override
				public void tick() {
					mTickerRunnable.stop();
					if(mListener!=null&&mLocationClient.isConnected()) {
						mLocationClient.removeLocationUpdates(mListener);
						mLocationClient.disconnect();
					} else if(mLocationClient.isConnected()) {
						mLocationClient.disconnect();
					}
					onTerminate(mBestLocation);
					if(getJobTerminator()!=null) getJobTerminator().terminate();
				}
			};
			mListener=new LocationListener();
			LocationRequest request=new LocationRequest();
			// The request expires after the same duration as the ticker, so updates also stop on
			// the location service side.
			request.setExpirationDuration(mMaxSearchDuration);
			request.setPriority(mLocationRequestPriority);
			if(mSmallestDisplacement!=null) {
				request.setSmallestDisplacement(mSmallestDisplacement);
			}
			if(mFastestUpdateInterval!=null) {
				request.setFastestInterval(mFastestUpdateInterval);
			}
			if(mUpdateInterval!=null) {
				request.setInterval(mUpdateInterval);
			}
			if(mNumberUpdates!=null) {
				request.setNumUpdates(mNumberUpdates);
			}
			mLocationClient.requestLocationUpdates(request,mListener);
			//run this ticker as well - it gives us timeout logic as well as a response in case it can't get an accurate enough reading.
			mTickerRunnable.start();
		}
	}

	@Override
	public void onDisconnected() {
		JSALogUtil.i("Location Client: Disconnected");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Log the failure
		JSALogUtil.i("Location Client: Connection Failed. Check the device has Google Play Services installed.");
		onTerminate(mBestLocation);
		if(getJobTerminator()!=null) getJobTerminator().terminate();
	}

	protected Handler getLocationServiceHandler(Handler uiThreadHandler) {
		// new Handler() binds to the Looper of the calling thread (the one running onConnected)
		// and throws if that thread has none.
		return new Handler();
	}

	@Override
	public Void handleException(Context context, Bundle args, Exception ex, Handler uiThreadHandler) {
		ex.printStackTrace();
		if(mLocationClient!=null) {
			if(mListener!=null) {
				mLocationClient.removeLocationUpdates(mListener);
			}
			mLocationClient.disconnect();
		}
		onTerminate(mBestLocation);
		if(getJobTerminator()!=null) getJobTerminator().terminate();
		return null;
	}

	protected class LocationListener implements  com.google.android.gms.location.LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			// Updates worse than the max reported accuracy (in metres) are dropped entirely: they
			// never reach onLocationRetrieved or mBestLocation.
			if(location.getAccuracy()>mMaxReportedAccuracy) {
				//too inaccurate - ignore this update.
				return;
			}
			onLocationRetrieved(location);
			mBestLocation=JSALocationUtil.betterLocation(mBestLocation,location);
			//keep polling until the fix is within the max accepted accuracy.
			if(location.getAccuracy()>mMaxAcceptedAccuracy) {
				return;
			}
			if(mListener!=null&&mLocationClient.isConnected()) mLocationClient.removeLocationUpdates(mListener);
			mLocationClient.disconnect();
			onTerminate(mBestLocation);
			if(getJobTerminator()!=null) getJobTerminator().terminate();
			// Stopping the ticker here keeps the timeout from calling onTerminate and terminate a
			// second time.
			mTickerRunnable.stop();
		}
	}

	protected abstract void onLocationRetrieved(Location location);

	protected abstract void onTerminate(Location location);

	private static class SynchronousGetUserLocationJob extends JSAGetUserFuseLocationJob {
		private boolean		mIsRunning;

		@Override
		public Void execute(Context context, Bundle args, Handler uiThreadHandler) throws Exception {
			// A 5000 ms search bounds how long the blocking wait can last.
			mMaxSearchDuration=5000;
			mIsRunning=true;
			return super.execute(context,args,uiThreadHandler); // does not call onTerminate as it does not complete straight away.
		}

		@Override
		protected void onLocationRetrieved(Location location) {
			//no callback for intermediate locations.
		}

		@Override
		protected synchronized void onTerminate(Location location) {
			mIsRunning=false;
			notify();
		}

		@Override
		protected Handler getLocationServiceHandler(Handler uiThreadHandler) {
			return uiThreadHandler;
		}
	}

	public static class SynchronousJob extends JSABackgroundJob.SimpleAsynchronousBackgroundJob<Location> {

		@Override
		public Location execute(Context context, Bundle args, Handler uiThreadHandler, JSAStoppableProcess stoppable) throws Exception {
			SynchronousGetUserLocationJob getUserLocationJob=new SynchronousGetUserLocationJob();
			getUserLocationJob.setJobTerminator(getJobTerminator());
			JSABackgroundJob.Helper.execute(getUserLocationJob,context,args,uiThreadHandler,stoppable,true);
			// Waiting in a loop on mIsRunning covers spurious wakeups, and it skips the wait if
			// onTerminate already ran before this point. The flag is read under the job's lock, so
			// onTerminate cannot run between the check and the wait.
			synchronized(getUserLocationJob) {
				while(getUserLocationJob.mIsRunning) {
					//the get user location job is automatically stopped after a certain amount of time, so potential worst case
					// is that we'll block for that then.
					try {
						getUserLocationJob.wait();
					} catch(InterruptedException e) {
						JSALogUtil.e("error waiting on get user location job",e);
					}
				}
			}
			//force the location service to stop hereafter, clearing up connections etc.
			if(getUserLocationJob.getJobTerminator()!=null) getUserLocationJob.getJobTerminator().terminate();
			// This is null when no fix was obtained before termination or connection failure.
			return getUserLocationJob.mBestLocation;
		}

	}
}
