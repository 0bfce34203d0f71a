/*
 * Runs JSABackgroundJob jobs through three executors under Robolectric: Helper on the calling
 * thread, JSABackgroundJobAsyncTask on a worker with its result posted to the main looper, and
 * JSABackgroundJobIntentService on a HandlerThread while a wake lock is held. The job classes
 * write into static fields and a synchronized log which thread ran them, which stoppable process
 * they got, whether the wake lock was held and their terminator. Tests poll these with Await,
 * since the service's work runs on real threads. setUp resets the shared state and drains earlier
 * started services so each test sees only its own intents.
 */
package nz.co.meldavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator;
import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** Background jobs run in place, as an AsyncTask and in an awake service. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobTest {

    /**
     * Static because the services build their own jobs, so a job can report to the test only
     * through shared state; synchronized because jobs write from worker threads.
     */
    static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile so the test thread's polling sees values written on worker threads.
     */
    static volatile Thread jobThread;
    static volatile JSAStoppableProcess process;
    static volatile boolean heldDuringJob;
    static volatile JobTerminator terminator;

    /** Adds "a" and "b" of its bundle, or throws when the bundle says "fail". */
    public static class SumJob extends JSABackgroundJob.SimpleBackgroundJob<Integer> {
        @Override
        public Integer execute(Context context, Bundle bundle, Handler ui, JSAStoppableProcess stoppable) throws Exception {
            jobThread = Thread.currentThread();
            process = stoppable;
            // The job notes whether the latest recorded wake lock is held at this moment, which
            // the service test asserts afterwards.
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            heldDuringJob = lock != null && lock.isHeld();
            // With "fail" set, the job throws before logging a sum, so only handleException's
            // entry appears.
            if (bundle.getBoolean("fail"))
                throw new IOException("boom");
            int sum = bundle.getInt("a") + bundle.getInt("b");
            log.add("sum " + sum);
            return sum;
        }

        @Override
        public Integer handleException(Context context, Bundle bundle, Exception e, Handler ui, JSAStoppableProcess stoppable) {
            log.add("handled " + e.getMessage());
            // -1 is the result each executor must return for a failing SumJob.
            return -1;
        }
    }

    /** Returns at once and leaves its terminator to the caller, or throws when asked to. */
    public static class OpenJob extends JSABackgroundJob.SimpleAsynchronousBackgroundJob<Void> {
        @Override
        public Void execute(Context context, Bundle bundle, Handler ui, JSAStoppableProcess stoppable) throws Exception {
            jobThread = Thread.currentThread();
            process = stoppable;
            // The terminator is stored so a test can end the open intent later; returning from
            // execute does not end it.
            terminator = getJobTerminator();
            // Checked for null because tests also start OpenService with no bundle.
            if (bundle != null && bundle.getBoolean("fail"))
                throw new IOException("boom");
            return null;
        }

        @Override
        public Void handleException(Context context, Bundle bundle, Exception e, Handler ui, JSAStoppableProcess stoppable) {
            log.add("handled " + e.getMessage());
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static class InstanceService extends JSABackgroundJobIntentService {
        public InstanceService() {
            super(new SumJob());
        }
    }

    public static class ClassService extends JSABackgroundJobIntentService {
        public ClassService() {
            // Gives the job as a class for the service to build, unlike InstanceService, which
            // passes an instance.
            super(SumJob.class, 2, 0);
        }
    }

    public static class OpenService extends JSABackgroundJobIntentService {
        public OpenService() {
            super(OpenJob.class);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

    @Before
    public void setUp() {
        // Shared static state from an earlier test would otherwise satisfy this test's waits at
        // once.
        log.clear();
        jobThread = null;
        process = null;
        terminator = null;
        heldDuringJob = false;
        // the app's own start-up services, recorded when the application was created
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    @After
    public void tearDown() {
        // Destroying every started service keeps one test's worker and wake lock out of the next.
        for (ServiceController<?> service : services)
            service.destroy();
    }

    private static Bundle bundle(int a, int b, boolean fail) {
        Bundle bundle = new Bundle();
        bundle.putInt("a", a);
        bundle.putInt("b", b);
        bundle.putBoolean("fail", fail);
        return bundle;
    }

    /** Starts the service the way the library does, and runs the intent it sent. */
    private <S extends JSABackgroundJobIntentService> ServiceController<S> start(Class<S> serviceClass, Bundle bundle) {
        // Under Robolectric, startService only records the intent. The test takes it back, checks
        // it targets the service class, then builds the service from it and delivers one start
        // command.
        JSABackgroundJobIntentService.startService(app, serviceClass, bundle);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        ServiceController<S> service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    private static void awaitStopped(final ServiceController<?> service) {
        // isStoppedBySelf turns true once the service calls stopSelf after its intent's work.
        Await.until("the service stops itself", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    private static boolean wakeLockHeld() {
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    @Test
    public void helperRunsJobOnCallersThread() {
        // Helper runs the job directly with no stoppable process, so process stays null; 2 + 3
        // gives 5.
        Integer sum = JSABackgroundJob.Helper.execute(new SumJob(), app, bundle(2, 3, false), new Handler());
        assertEquals(5, (int) sum);
        assertSame(Thread.currentThread(), jobThread);
        assertNull(process);
    }

    @Test
    public void asyncTaskRunsJobOnWorkerAndPostsResult() throws Exception {
        final List<Integer> posted = new ArrayList<Integer>();
        JSABackgroundJobAsyncTask<Integer> task = new JSABackgroundJobAsyncTask<Integer>(new SumJob(), app, bundle(2, 3, false)) {
            @Override
            protected void onPostExecute(Integer result) {
                posted.add(result);
            }
        };
        // get waits at most five seconds for the worker's result.
        assertEquals(5, (int) task.execute().get(5, TimeUnit.SECONDS));
        assertFalse(jobThread == Looper.getMainLooper().getThread());
        // The task passes itself to the job as its JSAStoppableProcess.
        assertSame(task, process);
        // onPostExecute is posted to the main looper, which runs only when idled, so posted stays
        // empty until here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(5), posted);
        // a bundle given to execute() wins over the constructor's
        assertEquals(7, (int) new JSABackgroundJobAsyncTask<Integer>(new SumJob(), app, bundle(2, 3, false)).execute(bundle(3, 4, false)).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void serviceRunsJobFromInstanceOrClassOnWorkerWithBundleAndWakeLock() {
        // The same checks hold whether the service got its job as an instance or as a class.
        for (Class<? extends JSABackgroundJobIntentService> serviceClass : Arrays.asList(InstanceService.class, ClassService.class)) {
            // Cleared each round so the log holds only this service's run.
            log.clear();
            ServiceController<? extends JSABackgroundJobIntentService> service = start(serviceClass, bundle(2, 3, false));
            awaitStopped(service);
            assertEquals(Arrays.asList("sum 5"), log);
            assertTrue(jobThread instanceof HandlerThread);
            // The service passes itself to the job as the stoppable process.
            assertSame(service.get(), process);
            assertTrue("wake lock held while the job runs", heldDuringJob);
            // The wake lock held during the job must be released once the service stops.
            assertFalse(wakeLockHeld());
        }
    }

    @Test
    public void failingJobReachesHandleExceptionInEveryExecutor() throws Exception {
        assertEquals(-1, (int) JSABackgroundJob.Helper.execute(new SumJob(), app, bundle(2, 3, true), new Handler()));
        assertEquals(-1, (int) new JSABackgroundJobAsyncTask<Integer>(new SumJob(), app, bundle(2, 3, true)).execute().get(5, TimeUnit.SECONDS));
        awaitStopped(start(ClassService.class, bundle(2, 3, true)));
        assertFalse(wakeLockHeld());
        // a failing asynchronous job ends its intent through its terminator
        awaitStopped(start(OpenService.class, bundle(2, 3, true)));
        assertFalse(wakeLockHeld());
        // One failure each from Helper, the AsyncTask, ClassService and OpenService gives four
        // identical entries.
        assertEquals(Collections.nCopies(4, "handled boom"), log);
    }

    @Test
    public void asynchronousJobKeepsIntentOpenUntilTerminatorFires() {
        ServiceController<OpenService> service = start(OpenService.class, null);
        // A parked worker means execute has returned; only then does the service still running
        // show that the intent stays open.
        Await.until("the job's worker is idle again", () -> jobThread != null
                && (jobThread.getState() == Thread.State.WAITING || jobThread.getState() == Thread.State.TIMED_WAITING));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // The wake lock stays held as long as the intent is open.
        assertTrue(wakeLockHeld());
        // fired from another thread, the terminator ends the intent on the service's worker
        terminator.terminate();
        awaitStopped(service);
        assertFalse(wakeLockHeld());
    }

    @Test
    public void stopServiceStopsTheServiceAndItsWakeLock() {
        ServiceController<OpenService> service = start(OpenService.class, null);
        // A set terminator means execute has run.
        Await.until("the job runs", () -> terminator != null);
        assertTrue(wakeLockHeld());
        JSABackgroundJobIntentService.stopService(app, OpenService.class);
        // stopService is only recorded here, so the test checks its target and then destroys the
        // service itself.
        assertEquals(OpenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Removed so tearDown does not destroy it a second time.
        services.remove(service);
        service.destroy();
        // Destroying the service marks the job's process stopped and releases the wake lock,
        // though the terminator never fired.
        assertTrue(process.isStopped());
        assertFalse(wakeLockHeld());
    }
}
