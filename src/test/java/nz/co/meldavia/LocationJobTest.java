/*
 * Runs the fused location job against Robolectric's shadow LocationManager and checks what it
 * reports and when it ends. Tests place fixes either as the network provider's last known location
 * before run or as simulated updates after it. They then idle the main looper, where the job posts
 * its callbacks through ui. UserLocationJob writes each callback into log, and the tests compare
 * that whole sequence, so the order of the entries is under test too.
 */
package nz.co.meldavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.playservices.android.background.job.JSAGetUserFuseLocationJob;
import nz.co.meldavia.playservices.android.background.job.JSAGetUserFuseLocationJob.LastLocationMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** The fused user location job, through the location client over Android's LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final ShadowLocationManager locations = shadowOf(locationManager);
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<String> log = new ArrayList<String>();

    /** Polls every update, and records what it reports and when it ends. */
    class UserLocationJob extends JSAGetUserFuseLocationJob {
        UserLocationJob() {
            mUpdateInterval = 0L;
            mFastestUpdateInterval = 0L;
            // The terminator runs after onTerminate, so each finished run logs "terminated" last.
            setJobTerminator(() -> log.add("terminated"));
        }

        @Override
        protected void onLocationRetrieved(Location location) {
            log.add("retrieved " + describe(location));
        }

        @Override
        protected void onTerminate(Location location) {
            log.add("end " + describe(location));
        }
    }

    private static String describe(Location location) {
        // Accuracy is truncated to whole metres, so 40.0f logs as "40m"; a null location logs as
        // "none".
        return location == null ? "none" : (int) location.getAccuracy() + "m";
    }

    @Before
    public void setUp() {
        grantLocationPermission(true);
        // Only the network and passive providers are on, so a test can cut the job off by
        // disabling the network one.
        for (String provider : locationManager.getAllProviders())
            locations.setProviderEnabled(provider, LocationManager.NETWORK_PROVIDER.equals(provider) || LocationManager.PASSIVE_PROVIDER.equals(provider));
    }

    private void grantLocationPermission(boolean granted) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
                granted ? new String[] {Manifest.permission.ACCESS_FINE_LOCATION} : new String[0];
    }

    private static Location fix(float accuracy, long ageMillis) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setAccuracy(accuracy);
        // Wall-clock time sets the age: fix(500, 10 * 60 * 1000) is ten minutes old.
        location.setTime(System.currentTimeMillis() - ageMillis);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void run(Bundle bundle) {
        // A null bundle leaves the job in its default mode; idling delivers what it posted at
        // start.
        JSABackgroundJob.Helper.execute(new UserLocationJob(), app, bundle, ui);
        idle();
    }

    @Test
    public void reportsRecentAccurateLastFixAndEnds() {
        // A fresh 40 m fix is reported and ends the job with no update needed.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(40, 0));
        run(null);
        assertEquals(Arrays.asList("retrieved 40m", "end 40m", "terminated"), log);
    }

    @Test
    public void pollsUpdatesUntilAccurateEnough() {
        run(null);
        // The 2000 m fix is not reported; the 500 m fix is, without ending the search.
        locations.simulateLocation(fix(2000, 0));
        idle();
        locations.simulateLocation(fix(500, 0));
        idle();
        assertEquals(Arrays.asList("retrieved 500m"), log);
        locations.simulateLocation(fix(50, 0));
        idle();
        // Three minutes later there is still just one end, so the 50 m fix finished the search.
        idleFor(3 * 60 * 1000);
        assertEquals(Arrays.asList("retrieved 500m", "retrieved 50m", "end 50m", "terminated"), log);
    }

    @Test
    public void endsOnTimeoutWithStaleLastFix() {
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(500, 10 * 60 * 1000));
        run(null);
        // A ten-minute-old fix is reported, but it ends the job only after two minutes pass.
        assertEquals(Arrays.asList("retrieved 500m"), log);
        idleFor(2 * 60 * 1000);
        assertEquals(Arrays.asList("retrieved 500m", "end 500m", "terminated"), log);
    }

    @Test
    public void lastLocationModesAcceptLastFixWithoutPolling() {
        // With no last fix this mode reports none and ends; the hour-old 900 m fix set afterwards
        // is accepted as it stands by LAST_LOCATION_OR_POLL.
        run(JSAGetUserFuseLocationJob.buildBundle(LastLocationMode.LAST_LOCATION_OR_NULL));
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(900, 60 * 60 * 1000));
        run(JSAGetUserFuseLocationJob.buildBundle(LastLocationMode.LAST_LOCATION_OR_POLL));
        assertEquals(Arrays.asList("retrieved none", "end none", "terminated", "retrieved 900m", "end 900m", "terminated"), log);
    }

    @Test
    public void endsWithoutFixOnFailedConnectionOrMissingPermission() {
        // A disabled network provider, and then a missing permission, each end a run with no fix
        // and no retrieved entry.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        run(null);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        grantLocationPermission(false);
        run(null);
        assertEquals(Arrays.asList("end none", "terminated", "end none", "terminated"), log);
    }

    /** Runs a SynchronousJob on a worker thread, delivering the client's callbacks meanwhile. */
    private Location runSynchronousJob(long searchMillis) throws Exception {
        final Location[] result = new Location[1];
        Thread worker = new Thread(() -> result[0] = JSABackgroundJob.Helper.execute(new JSAGetUserFuseLocationJob.SynchronousJob(), app, null, ui));
        worker.start();
        // execute must be blocked before the main looper runs, so that the callbacks it waits for
        // arrive while it waits.
        Await.until("the job blocks", () -> worker.getState() == Thread.State.WAITING);
        idle();
        // Advancing by the search time lets a timeout fire; the bounded join fails the test rather
        // than hanging it.
        idleFor(searchMillis);
        worker.join(10_000);
        assertFalse("still blocked", worker.isAlive());
        return result[0];
    }

    @Test
    public void synchronousJobBlocksUntilEndAndReturnsFix() throws Exception {
        // Five seconds of search with no fix gives null; a fresh 30 m last fix is returned at
        // once.
        assertNull(runSynchronousJob(5000));
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(30, 0));
        assertEquals(30, (int) runSynchronousJob(0).getAccuracy());
    }
}
