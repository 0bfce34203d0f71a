package nz.co.meldavia.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A started {@link Service} that, like {@link android.app.IntentService}, hands each intent given to
 * {@link #onStartCommand(Intent, int, int)} to {@link #onHandleIntent(Intent)} on a worker
 * {@link HandlerThread}, but can spread the work over several worker threads (see
 * {@link ThreadType}).
 * <p>
 * An intent stays pending from its start until {@link #onHandlerThreadIntentHandled(Looper, Intent)}
 * runs for it, which by default happens as soon as {@link #onHandleIntent(Intent)} returns.
 * Subclasses doing asynchronous work may override that method to keep the intent open, and call
 * the base version later from the worker thread that handled it. Once no intent is pending, the
 * service stops itself with {@link #stopSelf(int)}, passing the latest start id.
 * <p>
 * A worker thread goes back to taking work as soon as {@link #onHandleIntent(Intent)} returns, even
 * if its intent is still open, and the messages posted to its looper (for example by a job's
 * terminator) run between intents. A worker thread that still has an open intent is never ended
 * while the service runs. A {@link RuntimeException} thrown by {@link #onHandleIntent(Intent)} is
 * logged and ends that intent.
 * <p>
 * The constructors only store their settings: no thread, handler or system service is made until
 * {@link #onCreate()}, so instances may be built outside Android just to read their settings.
 *
 */
public abstract class JSAMultiThreadedService extends Service implements JSAStoppableProcess {

	// Constants ========================================================================================================

	/**
	 * The idle time, in milliseconds, after which an {@link ThreadType#ELASTIC elastic} worker
	 * thread ends when the constructor gives no timeout: one minute.
	 */
	public static final long DEFAULT_HANDLER_THREAD_TIMEOUT = 60 * 1000;

	// Enums ============================================================================================================

	/**
	 * How a {@link JSAMultiThreadedService} makes its worker threads.
	 */
	public enum ThreadType {
		/** One worker thread, made in {@link JSAMultiThreadedService#onCreate()}, handles all work. */
		SINGLE,
		/** The maximum number of worker threads are made in {@link JSAMultiThreadedService#onCreate()} and live until the service is destroyed. */
		FIXED,
		/**
		 * Worker threads are made as work arrives and finds no idle thread, up to the maximum, and
		 * each ends after it has been idle, with no open intent, for the handler thread timeout.
		 */
		ELASTIC
	}

	// Instance Variables ===============================================================================================

	private final String mName;
	private final int mMaxThreadCount;
	private final long mLogFrequencyMillis;
	private final long mHandlerThreadTimeout;
	private final ThreadType mThreadType;

	/** Guards the fields below and the state of every {@link Work} and {@link Worker}. */
	private final Object mLock = new Object();
	/** Every intent started but not yet marked handled, in start order. */
	private final List<Work> mPending = new ArrayList<Work>();
	/** The pending intents that no worker thread has taken yet, in start order. */
	private final LinkedList<Work> mQueue = new LinkedList<Work>();
	private final List<Worker> mWorkers = new ArrayList<Worker>();
	/** Idle workers, the most recently idle first, so the others can time out. */
	private final LinkedList<Worker> mIdleWorkers = new LinkedList<Worker>();
	private int mLastStartId;
	private int mThreadCounter;
	private boolean mLogScheduled;
	private Handler mMainHandler;
	private volatile boolean mDestroyed;

	private final Runnable mLogRunnable = new Runnable() {
		@Override
		public void run() {
			logPendingWork();
		}
	};

	// Constructors =====================================================================================================

	/**
	 * A {@link ThreadType#SINGLE single-threaded} service that does not log its pending work.
	 *
	 * @param name the service name, used to name its worker threads and in log messages.
	 */
	public JSAMultiThreadedService(String name) {
		this(name, 1, 0, ThreadType.SINGLE, DEFAULT_HANDLER_THREAD_TIMEOUT);
	}

	/**
	 * A service with a {@link ThreadType#FIXED fixed} number of worker threads.
	 *
	 * @param name the service name, used to name its worker threads and in log messages.
	 * @param maxThreadCount the number of worker threads, at least 1.
	 * @param logFrequencyMillis the period at which the work still pending is logged, or 0 (or
	 * 		less) not to log it.
	 */
	public JSAMultiThreadedService(String name, int maxThreadCount, long logFrequencyMillis) {
		this(name, maxThreadCount, logFrequencyMillis, ThreadType.FIXED, DEFAULT_HANDLER_THREAD_TIMEOUT);
	}

	/**
	 * An {@link ThreadType#ELASTIC elastic} service whose worker threads end after the given idle
	 * time.
	 *
	 * @param name the service name, used to name its worker threads and in log messages.
	 * @param maxThreadCount the maximum number of worker threads, at least 1.
	 * @param logFrequencyMillis the period at which the work still pending is logged, or 0 (or
	 * 		less) not to log it.
	 * @param handlerThreadTimeout the time, in milliseconds, that a worker thread stays idle before
	 * 		it ends; not negative.
	 */
	public JSAMultiThreadedService(String name, int maxThreadCount, long logFrequencyMillis, long handlerThreadTimeout) {
		this(name, maxThreadCount, logFrequencyMillis, ThreadType.ELASTIC, handlerThreadTimeout);
	}

	/**
	 * A service of the given thread type. {@link ThreadType#SINGLE} ignores maxThreadCount, and
	 * {@link ThreadType#ELASTIC} threads end after {@link #DEFAULT_HANDLER_THREAD_TIMEOUT}.
	 *
	 * @param name the service name, used to name its worker threads and in log messages.
	 * @param maxThreadCount the (maximum) number of worker threads, at least 1.
	 * @param logFrequencyMillis the period at which the work still pending is logged, or 0 (or
	 * 		less) not to log it.
	 * @param threadType how the worker threads are made.
	 */
	public JSAMultiThreadedService(String name, int maxThreadCount, long logFrequencyMillis, ThreadType threadType) {
		this(name, maxThreadCount, logFrequencyMillis, threadType, DEFAULT_HANDLER_THREAD_TIMEOUT);
	}

	private JSAMultiThreadedService(String name, int maxThreadCount, long logFrequencyMillis, ThreadType threadType, long handlerThreadTimeout) {
		mName = name;
		mMaxThreadCount = threadType == ThreadType.SINGLE ? 1 : maxThreadCount;
		mLogFrequencyMillis = logFrequencyMillis;
		mHandlerThreadTimeout = handlerThreadTimeout;
		mThreadType = threadType;
	}

	// Protected Methods ================================================================================================

	/**
	 * Handles one started intent. Called on a worker thread, which is a {@link HandlerThread}.
	 *
	 * @param intent the intent given to {@link #onStartCommand(Intent, int, int)}, which may be
	 * 		<code>null</code>.
	 */
	protected abstract void onHandleIntent(Intent intent);

	/**
	 * Marks the intent handled, and stops the service once no intent is pending. Called on the
	 * worker thread as soon as {@link #onHandleIntent(Intent)} returns. An override that keeps the
	 * intent open must call this base version later, from the same worker thread.
	 * <p>
	 * Intents are matched by identity, so one Intent object started several times counts once per
	 * start; a match is looked for first among the intents handled on the given looper.
	 *
	 * @param serviceThreadLooper the looper of the worker thread that handled the intent.
	 * @param intent the intent, as given to {@link #onHandleIntent(Intent)}.
	 */
	protected void onHandlerThreadIntentHandled(Looper serviceThreadLooper, Intent intent) {
		Work work;
		synchronized (mLock) {
			work = findPending(serviceThreadLooper, intent);
		}
		if (work != null)
			end(work);
		else
			JSALogUtil.d(mName + ": no pending intent to mark handled: " + intent);
	}

	// Overridden Methods ===============================================================================================

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (mLock) {
			mMainHandler = new Handler(Looper.getMainLooper());
			if (mThreadType != ThreadType.ELASTIC) {
				while (mWorkers.size() < mMaxThreadCount) {
					Worker worker = newWorker();
					worker.mIdle = true;
					mIdleWorkers.add(worker);
				}
			}
		}
	}

	/**
	 * Queues the intent for a worker thread, and returns {@link #START_NOT_STICKY}.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Work work = new Work(intent, startId);
		Worker worker = null;
		boolean scheduleLog = false;
		synchronized (mLock) {
			if (mDestroyed)
				return START_NOT_STICKY;
			mLastStartId = startId;
			mPending.add(work);
			mQueue.add(work);
			// wake an idle worker, or make one if the service may have another; otherwise a busy
			// worker takes this work when it is done with its own
			if (!mIdleWorkers.isEmpty())
				worker = mIdleWorkers.removeFirst();
			else if (mWorkers.size() < mMaxThreadCount)
				worker = newWorker();
			if (worker != null)
				worker.mIdle = false;
			if (mLogFrequencyMillis > 0 && !mLogScheduled)
				scheduleLog = mLogScheduled = true;
		}
		if (worker != null)
			worker.mHandler.post(worker.mTakeWork);
		if (scheduleLog)
			mMainHandler.postDelayed(mLogRunnable, mLogFrequencyMillis);
		return START_NOT_STICKY;
	}

	/**
	 * Quits the worker threads. Work already running finishes, work not yet taken is dropped.
	 */
	@Override
	public void onDestroy() {
		List<Worker> workers;
		int pending;
		synchronized (mLock) {
			mDestroyed = true;
			pending = mPending.size();
			workers = new ArrayList<Worker>(mWorkers);
			for (Worker worker : workers)
				worker.mQuit = true;
			mWorkers.clear();
			mIdleWorkers.clear();
			mQueue.clear();
		}
		if (pending > 0)
			JSALogUtil.d(mName + ": destroyed with " + pending + " intent(s) pending");
		if (mMainHandler != null)
			mMainHandler.removeCallbacks(mLogRunnable);
		for (Worker worker : workers)
			worker.quit();
		super.onDestroy();
	}

	/**
	 * This service cannot be bound.
	 *
	 * @return <code>null</code>.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// Interface Methods ================================================================================================

	/**
	 * @return <code>true</code> once the service has been destroyed.
	 */
	@Override
	public boolean isStopped() {
		return mDestroyed;
	}

	// Private Methods ==================================================================================================

	/**
	 * Makes, starts and registers a worker thread. Call with mLock held; the worker is not idle.
	 */
	private Worker newWorker() {
		Worker worker = new Worker(mName + "-" + (++mThreadCounter));
		worker.start();
		// getLooper waits only for the new thread to prepare its looper, which takes no lock
		worker.mLooper = worker.getLooper();
		worker.mHandler = new Handler(worker.mLooper);
		mWorkers.add(worker);
		return worker;
	}

	/**
	 * Runs on the worker thread: takes one queued intent and handles it, then posts itself again so
	 * that messages queued meanwhile (such as a job terminator's) run between intents.
	 */
	private void takeWork(Worker worker) {
		Work work;
		synchronized (mLock) {
			if (mDestroyed || worker.mQuit)
				return;
			work = mQueue.poll();
			if (work == null) {
				worker.mIdle = true;
				mIdleWorkers.addFirst(worker);
				scheduleRetire(worker);
				return;
			}
			work.mWorker = worker;
			worker.mOpen++;
			worker.mCurrent = work;
		}
		boolean handled = false;
		try {
			onHandleIntent(work.mIntent);
			handled = true;
			onHandlerThreadIntentHandled(worker.mLooper, work.mIntent);
		} catch (RuntimeException e) {
			JSALogUtil.e(mName + ": error handling intent " + work.mIntent, e, getClass());
			if (!handled) {
				try {
					onHandlerThreadIntentHandled(worker.mLooper, work.mIntent);
				} catch (RuntimeException e2) {
					JSALogUtil.e(mName + ": error ending intent " + work.mIntent, e2, getClass());
				}
			}
			// a failed intent ends now, even if an override meant to keep it open
			end(work);
		}
		boolean quit;
		synchronized (mLock) {
			worker.mCurrent = null;
			quit = worker.mQuit;
		}
		if (!quit)
			worker.mHandler.post(worker.mTakeWork);
	}

	/**
	 * Finds the pending intent to mark handled: by identity, preferring the one being handled on
	 * the given looper, then others handled there, then one handled elsewhere. Call with mLock held.
	 */
	private Work findPending(Looper looper, Intent intent) {
		Work match = null;
		int matchScore = 0;
		for (Work work : mPending) {
			if (work.mIntent != intent || work.mWorker == null)
				continue;
			int score = work.mWorker.mLooper != looper ? 1 : work.mWorker.mCurrent == work ? 3 : 2;
			if (score > matchScore) {
				match = work;
				matchScore = score;
			}
		}
		return match;
	}

	/**
	 * Marks the work handled, if it is not already, and stops the service once nothing is pending.
	 */
	private void end(Work work) {
		int stopId;
		synchronized (mLock) {
			if (work.mDone)
				return;
			work.mDone = true;
			mPending.remove(work);
			mQueue.remove(work);
			if (work.mWorker != null) {
				work.mWorker.mOpen--;
				scheduleRetire(work.mWorker);
			}
			if (!mPending.isEmpty() || mDestroyed)
				return;
			// the latest start id, so a start that races with this stop keeps the service running
			stopId = mLastStartId;
		}
		stopSelf(stopId);
	}

	/**
	 * Lets an idle elastic worker with no open intent end after the timeout. Call with mLock held.
	 */
	private void scheduleRetire(Worker worker) {
		if (mThreadType != ThreadType.ELASTIC || !worker.mIdle || worker.mOpen > 0 || worker.mQuit)
			return;
		worker.mIdleSince = SystemClock.uptimeMillis();
		worker.mHandler.removeCallbacks(worker.mRetire);
		worker.mHandler.postDelayed(worker.mRetire, mHandlerThreadTimeout);
	}

	/**
	 * Runs on the worker thread: ends it if it is still idle, with no open intent, after the timeout.
	 */
	private void retire(Worker worker) {
		synchronized (mLock) {
			if (!worker.mIdle || worker.mOpen > 0 || worker.mQuit || SystemClock.uptimeMillis() - worker.mIdleSince < mHandlerThreadTimeout)
				return;
			worker.mQuit = true;
			mWorkers.remove(worker);
			mIdleWorkers.remove(worker);
		}
		worker.quit();
	}

	/**
	 * Runs on the main thread every logFrequencyMillis while any intent is pending.
	 */
	private void logPendingWork() {
		StringBuilder message = new StringBuilder(mName);
		synchronized (mLock) {
			if (mDestroyed || mPending.isEmpty()) {
				mLogScheduled = false;
				return;
			}
			message.append(": ").append(mPending.size()).append(" intent(s) pending, ").append(mQueue.size()).append(" not yet taken, on ").append(mWorkers.size()).append(" thread(s); start ids");
			for (Work work : mPending)
				message.append(' ').append(work.mStartId);
		}
		JSALogUtil.d(message.toString());
		mMainHandler.postDelayed(mLogRunnable, mLogFrequencyMillis);
	}

	// Static Classes ===================================================================================================

	/**
	 * One started intent.
	 */
	private static final class Work {
		final Intent mIntent;
		final int mStartId;
		/** The worker that took it, or null while queued. */
		Worker mWorker;
		boolean mDone;

		Work(Intent intent, int startId) {
			mIntent = intent;
			mStartId = startId;
		}
	}

	// Inner Classes ====================================================================================================

	/**
	 * A worker thread. Its state fields are guarded by mLock; mLooper and mHandler are set before
	 * the worker is shared.
	 */
	private final class Worker extends HandlerThread {
		Looper mLooper;
		Handler mHandler;
		boolean mIdle;
		boolean mQuit;
		/** The number of intents taken by this worker and not yet marked handled. */
		int mOpen;
		/** The intent in onHandleIntent on this worker, or null. */
		Work mCurrent;
		long mIdleSince;

		final Runnable mTakeWork = new Runnable() {
			@Override
			public void run() {
				takeWork(Worker.this);
			}
		};

		final Runnable mRetire = new Runnable() {
			@Override
			public void run() {
				retire(Worker.this);
			}
		};

		Worker(String name) {
			super(name, Process.THREAD_PRIORITY_BACKGROUND);
		}
	}

}
