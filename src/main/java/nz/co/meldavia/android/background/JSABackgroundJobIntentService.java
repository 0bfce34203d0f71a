package nz.co.meldavia.android.background;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nz.co.meldavia.android.service.JSAAwakeIntentService;
import nz.co.meldavia.android.service.JSAMultiThreadedService;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 * An awake service which will handle work submitted
 * by calls to {@link Context#startService(Intent)} with the service 
 * intent.
 * 
 */
public abstract class JSABackgroundJobIntentService extends JSAAwakeIntentService {
	/**
	 * Caches names per job class so each is computed once. A miss creates a throwaway job through
	 * its no-argument constructor. The synchronized map makes each get and put atomic, but two
	 * threads missing at once may both create a job; the later put wins.
	 */
	private static final Map<Class<? extends JSABackgroundJob<?>>, String> sJobNameMap = Collections.synchronizedMap(new HashMap<Class<? extends JSABackgroundJob<?>>, String>());
	private static final Map<Class<? extends JSABackgroundJob<?>>, String> sJobBundleNameMap = Collections.synchronizedMap(new HashMap<Class<? extends JSABackgroundJob<?>>, String>());
	
	/**
	 * Exactly one of mLegacyJob and mJobClass is non-null. Legacy constructors share one job
	 * instance across every intent. Class constructors create a fresh job for each intent.
	 */
	private final JSABackgroundJob<?> mLegacyJob;
	private final Class<? extends JSABackgroundJob<?>> mJobClass;
	private final String mJobName;
	private final String mJobBundleName;
	private final Handler mUiThreadHandler;
	private final boolean mAsynchronous;
	

	@Deprecated
	/**
	 * Default constructor
	 */
	public JSABackgroundJobIntentService(JSABackgroundJob<?> job) {
		super(job.getName(), job.getName());
		// initialise the job name
		mLegacyJob = job;
		mJobClass = null;
		mJobName = job.getName();
		mJobBundleName = job.getBundleName();
		// Bound to the main looper explicitly, so it targets the UI thread whichever thread
		// constructs the service.
		mUiThreadHandler = new Handler(Looper.getMainLooper());
		// Asynchronous jobs keep their intent open until the terminator fires; see
		// onHandlerThreadIntentHandled.
		mAsynchronous = job instanceof JSABackgroundJob.AsynchronousBackgroundJob<?>;
	}
	
	@Deprecated
	/**
	 * Specify the number of threads that should be used for processing
	 * work added to this {@link JSAMultiThreadedService}.
	 * 
	 * @param maxThreadCount the number of worker threads to use when
	 * 		processing work added to the queue (using one of the {@link #startService(Context, JSABackgroundJobIntentService) startService()}
	 * 		methods).
	 * 
	 */
	public JSABackgroundJobIntentService(JSABackgroundJob<?> job, int maxThreadCount, long logFrequencyMillis) {
		super(job.getName(), job.getName(), maxThreadCount, logFrequencyMillis);
		// initialise the job name
		mLegacyJob = job;
		mJobClass = null;
		mJobName = job.getName();
		mJobBundleName = job.getBundleName();
		mUiThreadHandler = new Handler(Looper.getMainLooper());
		mAsynchronous = job instanceof JSABackgroundJob.AsynchronousBackgroundJob<?>;
	}
	
	@Deprecated
	/**
	 * Specify the number of threads that should be used for processing
	 * work added to this {@link JSAMultiThreadedService}.
	 * 
	 * @param maxThreadCount the number of worker threads to use when
	 * 		processing work added to the queue (using one of the {@link #startService(Context, JSABackgroundJobIntentService) startService()}
	 * 		methods).
	 * 
	 */
	public JSABackgroundJobIntentService(JSABackgroundJob<?> job, int maxThreadCount, long logFrequencyMillis, long handlerThreadTimeout) {
		super(job.getName(), job.getName(), maxThreadCount, logFrequencyMillis, handlerThreadTimeout);
		// initialise the job name
		mLegacyJob = job;
		mJobClass = null;
		mJobName = job.getName();
		mJobBundleName = job.getBundleName();
		mUiThreadHandler = new Handler(Looper.getMainLooper());
		mAsynchronous = job instanceof JSABackgroundJob.AsynchronousBackgroundJob<?>;
	}
	
	@Deprecated
	/**
	 * Specify the number of threads that should be used for processing
	 * work added to this {@link JSAMultiThreadedService}.
	 * 
	 * @param maxThreadCount the number of worker threads to use when
	 * 		processing work added to the queue (using one of the {@link #startService(Context, JSABackgroundJobIntentService) startService()}
	 * 		methods).
	 * @param threadType specifies whether to use a single-threaded service
	 * 		that processes all work on a single thread, a multi-threaded
	 * 		service which creates a fixed number of threads when it launches, or
	 * 		an elastic, multi-threaded service which creates threads
	 * 		on demand as work arrives.
	 * 
	 */
	public JSABackgroundJobIntentService(JSABackgroundJob<?> job, int maxThreadCount, long logFrequencyMillis, JSAMultiThreadedService.ThreadType threadType) {
		super(job.getName(), job.getName(), maxThreadCount, logFrequencyMillis, threadType);
		// initialise the job name
		mLegacyJob = job;
		mJobClass = null;
		mJobName = job.getName();
		mJobBundleName = job.getBundleName();
		mUiThreadHandler = new Handler(Looper.getMainLooper());
		mAsynchronous = job instanceof JSABackgroundJob.AsynchronousBackgroundJob<?>;
	}
	
	/**
	 * Default constructor
	 */
	public JSABackgroundJobIntentService(Class<? extends JSABackgroundJob<?>> jobClass) {
		// getJobName may instantiate jobClass, so the job class needs an accessible no-argument
		// constructor even to construct this service.
		super(getJobName(jobClass), getJobName(jobClass));
		// initialise the job name
		mLegacyJob = null;
		mJobClass = jobClass;
		mJobName = getJobName(jobClass);
		mJobBundleName = getJobBundleName(jobClass);
		mUiThreadHandler = new Handler(Looper.getMainLooper());
		// Tested on the class, so it matches every instance that newJob later creates.
		mAsynchronous = JSABackgroundJob.AsynchronousBackgroundJob.class.isAssignableFrom(jobClass);
	}
	
	/**
	 * Specify the number of threads that should be used for processing
	 * work added to this {@link JSAMultiThreadedService}.
	 * 
	 * @param maxThreadCount the number of worker threads to use when
	 * 		processing work added to the queue (using one of the {@link #startService(Context, JSABackgroundJobIntentService) startService()}
	 * 		methods).
	 * 
	 */
	public JSABackgroundJobIntentService(Class<? extends JSABackgroundJob<?>> jobClass, int maxThreadCount, long logFrequencyMillis) {
		super(getJobName(jobClass), getJobName(jobClass), maxThreadCount, logFrequencyMillis);
		// initialise the job name
		mLegacyJob = null;
		mJobClass = jobClass;
		mJobName = getJobName(jobClass);
		mJobBundleName = getJobBundleName(jobClass);
		mUiThreadHandler = new Handler(Looper.getMainLooper());
		mAsynchronous = JSABackgroundJob.AsynchronousBackgroundJob.class.isAssignableFrom(jobClass);
	}
	
	/**
	 * Specify the number of threads that should be used for processing
	 * work added to this {@link JSAMultiThreadedService}.
	 * 
	 * @param maxThreadCount the number of worker threads to use when
	 * 		processing work added to the queue (using one of the {@link #startService(Context, JSABackgroundJobIntentService) startService()}
	 * 		methods).
	 * 
	 */
	public JSABackgroundJobIntentService(Class<? extends JSABackgroundJob<?>> jobClass, int maxThreadCount, long logFrequencyMillis, long handlerThreadTimeout) {
		super(getJobName(jobClass), getJobName(jobClass), maxThreadCount, logFrequencyMillis, handlerThreadTimeout);
		// initialise the job name
		mLegacyJob = null;
		mJobClass = jobClass;
		mJobName = getJobName(jobClass);
		mJobBundleName = getJobBundleName(jobClass);
		mUiThreadHandler = new Handler(Looper.getMainLooper());
		mAsynchronous = JSABackgroundJob.AsynchronousBackgroundJob.class.isAssignableFrom(jobClass);
	}
	
	/**
	 * Specify the number of threads that should be used for processing
	 * work added to this {@link JSAMultiThreadedService}.
	 * 
	 * @param maxThreadCount the number of worker threads to use when
	 * 		processing work added to the queue (using one of the {@link #startService(Context, JSABackgroundJobIntentService) startService()}
	 * 		methods).
	 * @param threadType specifies whether to use a single-threaded service
	 * 		that processes all work on a single thread, a multi-threaded
	 * 		service which creates a fixed number of threads when it launches, or
	 * 		an elastic, multi-threaded service which creates threads
	 * 		on demand as work arrives.
	 * 
	 */
	public JSABackgroundJobIntentService(Class<? extends JSABackgroundJob<?>> jobClass, int maxThreadCount, long logFrequencyMillis, JSAMultiThreadedService.ThreadType threadType) {
		super(getJobName(jobClass), getJobName(jobClass), maxThreadCount, logFrequencyMillis, threadType);
		// initialise the job name
		mLegacyJob = null;
		mJobClass = jobClass;
		mJobName = getJobName(jobClass);
		mJobBundleName = getJobBundleName(jobClass);
		mUiThreadHandler = new Handler(Looper.getMainLooper());
		mAsynchronous = JSABackgroundJob.AsynchronousBackgroundJob.class.isAssignableFrom(jobClass);
	}

	/**
	 * Returns the name of the Bundle that contains the parameters that are specific to this job.
	 * 
	 * @return the bundle name within the overall service bundle.
	 */
	public String getBundleName() {
		return mJobBundleName;
	}
	
	/**
	 * A null class is rejected before the cache, because a null map key would bypass the check.
	 */
	private static String getJobName(Class<? extends JSABackgroundJob<?>> jobClass) {
		if (jobClass == null)
			throw new IllegalArgumentException();

		String jobName = sJobNameMap.get(jobClass);
		if (jobName == null) {
			jobName = newJob(jobClass).getName();
			sJobNameMap.put(jobClass, jobName);
		}
		
		return jobName;
	}
	
	private static String getJobBundleName(Class<? extends JSABackgroundJob<?>> jobClass) {
		if (jobClass == null)
			throw new IllegalArgumentException();

		String jobBundleName = sJobBundleNameMap.get(jobClass);
		if (jobBundleName == null) {
			jobBundleName = newJob(jobClass).getBundleName();
			sJobBundleNameMap.put(jobClass, jobBundleName);
		}

		return jobBundleName;
	}
	
	/**
	 * Requires an accessible no-argument constructor. Reflection failures are logged and rethrown
	 * unchecked, so they surface from the constructors and from onHandleIntent.
	 */
	private static JSABackgroundJob<?> newJob(Class<? extends JSABackgroundJob<?>> jobClass) {
		try {
			return jobClass.newInstance();
		} catch (InstantiationException e) {
			JSALogUtil.e("error creating new background job: " + jobClass);
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			JSALogUtil.e("error creating new background job: " + jobClass);
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		JSABackgroundJob<?> job;
		if (mLegacyJob != null)
			job = mLegacyJob;
		else
			job = newJob(mJobClass);
		
		Bundle bundle = null;
		// The job gets a null bundle when no bundle name is set, or when the intent carries no
		// extra under that name.
		if (mJobBundleName != null)
			bundle = intent.getBundleExtra(mJobBundleName);
		Context context = getApplicationContext();
		// This cast cannot fail, because mAsynchronous was derived from the same job class or
		// instance.
		JSABackgroundJob.AsynchronousBackgroundJob<?> asyncJob = mAsynchronous ? (JSABackgroundJob.AsynchronousBackgroundJob<?>)job : null;
		// Kept here too, as a legacy job instance shared by several threads gets a new terminator
		// for each intent. It is created here on the service thread, which JobTerminator relies on.
		JobTerminator terminator = asyncJob != null ? new JobTerminator(intent) : null;
		
		try {
			// The terminator is attached before execute, so the job may hand it to other threads.
			if (asyncJob != null)
				asyncJob.setJobTerminator(terminator);
			
			// The result is discarded. For an asynchronous job, returning normally does not end
			// the intent; the job must call its terminator.
			job.execute(context, bundle, mUiThreadHandler, this);
		} catch (Exception e) {
			onHandleIntentException(e);
			job.handleException(context, bundle, e, mUiThreadHandler, this);
			// if we've started an asynchronous terminator then we will call the terminator to
			// notify the executor that we are finished
			if (asyncJob != null)
				terminator.terminate();
		}
	}
	
	protected void onHandleIntentException(Exception e) {
		JSALogUtil.e("error handling background job [" + mJobName + "]", e, JSABackgroundJob.class);
	}

	@Override
	protected void onHandlerThreadIntentHandled(Looper serviceThreadLooper, Intent intent) {
		// we don't call the super class if we're handling an
		// asynchronous intent - the job's terminator does that
		// once the asynchronous work is finished
		if (!mAsynchronous)
			super.onHandlerThreadIntentHandled(serviceThreadLooper, intent);
	}
	
	/**
	 * Start using the given {@link Context context} and using the supplied
	 * {@link JSABackgroundJobIntentService service} and asynchronously calling
	 * it's {@link JSABackgroundJobIntentService#startService(Context, JSABackgroundJobIntentService) startService()}
	 * method.
	 * 
	 * @param context the context to use when launching the background service.
	 * @param serviceClass the job specifying the name of the background job.
	 * @param uiThreadHandler	the {@link Handler} to use when making calls that
	 * 	must be run on a UI thread (such as displaying a message on screen).
	 */
	public static void startService(final Context context, final Class<? extends JSABackgroundJobIntentService> serviceClass, Handler uiThreadHandler) {
		startService(context, serviceClass, (Bundle)null);
	}
	
	/**
	 * Start using the given {@link Context context} and using the supplied
	 * {@link JSABackgroundJobIntentService service} and asynchronously calling
	 * it's {@link JSABackgroundJobIntentService#startService(Context, JSABackgroundJobIntentService) startService()}
	 * method.
	 * 
	 * @param context the context to use when launching the background service.
	 * @param serviceClass the job specifying the name of the background job.
	 */
	public static void startService(final Context context, final Class<? extends JSABackgroundJobIntentService> serviceClass) {
		startService(context, serviceClass, (Bundle)null);
	}

	/**
	 * Start using the given {@link Context context} and using the supplied
	 * {@link JSABackgroundJobIntentService service} and asynchronously calling
	 * it's {@link JSABackgroundJobIntentService#startService(Context, JSABackgroundJobIntentService) startService()}
	 * method.
	 * 
	 * @param context the context to use when launching the background service.
	 * @param service the job specifying the name of the background job.
	 */
	public static void startService(final Context context, final JSABackgroundJobIntentService service) {
		startService(context, service, null);
	}
	
	/**
	 * Start using the given {@link Context context} and using the supplied
	 * {@link JSABackgroundJobIntentService service} and asynchronously calling
	 * it's {@link JSABackgroundJobIntentService#startService(Context, Class) startService()}
	 * method.
	 * 
	 * @param context the context to use when launching the background service.
	 * @param serviceClass the job specifying the name of the background job.
	 * @param uiThreadHandler	the {@link Handler} to use when making calls that
	 * 	must be run on a UI thread (such as displaying a message on screen).
	 * @param extras the parameters to be included in the asynchronous service intent.
	 */
	public static void startService(final Context context, final Class<? extends JSABackgroundJobIntentService> serviceClass, final Bundle extras, Handler uiThreadHandler) {
		startService(context, serviceClass, extras);
	}
	
	/**
	 * Start using the given {@link Context context} and using the supplied
	 * {@link JSABackgroundJobIntentService service} and asynchronously calling
	 * it's {@link JSABackgroundJobIntentService#startService(Context, Class) startService()}
	 * method.
	 * 
	 * @param context the context to use when launching the background service.
	 * @param serviceClass the job specifying the name of the background job.
	 * @param extras the parameters to be included in the asynchronous service intent.
	 */
	public static void startService(final Context context, final Class<? extends JSABackgroundJobIntentService> serviceClass, final Bundle extras) {
		// The intent is built and sent later on the UI thread, so this returns before the service
		// is started.
		JSAThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(context, serviceClass);
				// A throwaway service instance is created only to read its bundle key. Its
				// constructor runs on the UI thread, and a class that cannot be instantiated
				// throws IllegalStateException there.
				JSABackgroundJobIntentService service = getServiceInstance(serviceClass);
				if (extras != null)
					intent.putExtra(service.mJobBundleName, extras);
				context.startService(intent);
			}
		});
	}

	/**
	 * Start using the given {@link Context context} and using the supplied
	 * {@link JSABackgroundJobIntentService service} and asynchronously calling
	 * it's {@link JSABackgroundJobIntentService#startService(Context, JSABackgroundJobIntentService) startService()}
	 * method.
	 * 
	 * @param context the context to use when launching the background service.
	 * @param service the job specifying the name of the background job.
	 * @param extras the parameters to be included in the asynchronous service intent.
	 */
	public static void startService(final Context context, final JSABackgroundJobIntentService service, final Bundle extras) {
		JSAThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(context, service.getClass());
				if (extras != null)
					intent.putExtra(service.mJobBundleName, extras);
				context.startService(intent);
			}
		});
	}
	
	/**
	 * Only the runtime class of the instance is used to address the running service.
	 */
	public static boolean stopService(Context context, JSABackgroundJobIntentService service) {
		return context.stopService(new Intent(context, service.getClass()));
	}
	
	public static boolean stopService(Context context, Class<? extends JSABackgroundJobIntentService> serviceClass) {
		return context.stopService(new Intent(context, serviceClass));
	}
	
	/**
	 * Reflection failures are reported as IllegalStateException without the original exception
	 * attached.
	 */
	private static JSABackgroundJobIntentService getServiceInstance(Class<? extends JSABackgroundJobIntentService> serviceClass) {
		try {
			return serviceClass.newInstance();
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("service cannot be instantiated");
		} catch (InstantiationException e) {
			throw new IllegalStateException("service cannot be instantiated");
		}
	}
	
	/**
	 * Ends one asynchronous intent. It must be constructed on the service thread, because it
	 * records that thread's id and binds its Handler to that thread's looper.
	 */
	protected class JobTerminator implements JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator {
		protected boolean mTerminated;
		protected final Intent mIntent;
		protected final int mServiceThreadId;
		protected final Handler mServiceThreadHandler;
		
		protected JobTerminator(Intent intent) {
			mIntent = intent;
			// this is created on the service thread, so remember its id
			mServiceThreadId = android.os.Process.myTid();
			// set up a handler for this thread so that we can post to it
			// if we're asked to stop from a worker thread
			mServiceThreadHandler = new Handler();
		}
	
		@Override
		public synchronized void terminate() {
			// Synchronized check-and-set makes termination happen at most once. Posted retries
			// that run after the first completion see mTerminated and do nothing.
			if (!mTerminated) {
				// Completion must be reported from the service thread, so calls from any other
				// thread are re-posted to it.
				if (android.os.Process.myTid() != mServiceThreadId) {
					// delegate the stop to the service thread
					mServiceThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							terminate();
						}
					});
				} else {
					// we're on the service thread, which is a handler thread
					HandlerThread hthread = (HandlerThread)Thread.currentThread();
					// Calls the base implementation directly. This skips this class's override,
					// which suppresses completion for asynchronous jobs.
					JSABackgroundJobIntentService.super.onHandlerThreadIntentHandled(hthread.getLooper(), mIntent);
				
					// Set only after completion has been reported, so a terminate that throws
					// before this point can be retried.
					mTerminated = true;
				}
			}
		}
	}
}
