package nz.co.meldavia.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A {@link JSAMultiThreadedService} that keeps the CPU awake while it has work: it holds a
 * reference-counted {@link PowerManager#PARTIAL_WAKE_LOCK partial wake lock} once for each intent,
 * from the intent's start until it is marked handled by
 * {@link #onHandlerThreadIntentHandled(Looper, Intent)}, and releases whatever is left when it is
 * destroyed. The app's manifest must request the <code>android.permission.WAKE_LOCK</code>
 * permission.
 * <p>
 * The lock is made in {@link #onCreate()}; like the base class, the constructors only store their
 * settings. Each constructor mirrors the {@link JSAMultiThreadedService} one with the same settings,
 * and takes the same defaults.
 *
 */
public abstract class JSAAwakeIntentService extends JSAMultiThreadedService {

	// Instance Variables ===============================================================================================

	private final String mWakeLockName;
	private volatile PowerManager.WakeLock mWakeLock;

	// Constructors =====================================================================================================

	/**
	 * A single-threaded service; see {@link JSAMultiThreadedService#JSAMultiThreadedService(String)}.
	 *
	 * @param name the service name.
	 * @param wakeLockName the wake lock tag, or <code>null</code> for the service class name.
	 */
	public JSAAwakeIntentService(String name, String wakeLockName) {
		super(name);
		mWakeLockName = wakeLockName;
	}

	/**
	 * A service with a fixed number of worker threads; see
	 * {@link JSAMultiThreadedService#JSAMultiThreadedService(String, int, long)}.
	 *
	 * @param name the service name.
	 * @param wakeLockName the wake lock tag, or <code>null</code> for the service class name.
	 */
	public JSAAwakeIntentService(String name, String wakeLockName, int maxThreadCount, long logFrequencyMillis) {
		super(name, maxThreadCount, logFrequencyMillis);
		mWakeLockName = wakeLockName;
	}

	/**
	 * An elastic service; see {@link JSAMultiThreadedService#JSAMultiThreadedService(String, int, long, long)}.
	 *
	 * @param name the service name.
	 * @param wakeLockName the wake lock tag, or <code>null</code> for the service class name.
	 */
	public JSAAwakeIntentService(String name, String wakeLockName, int maxThreadCount, long logFrequencyMillis, long handlerThreadTimeout) {
		super(name, maxThreadCount, logFrequencyMillis, handlerThreadTimeout);
		mWakeLockName = wakeLockName;
	}

	/**
	 * A service of the given thread type; see
	 * {@link JSAMultiThreadedService#JSAMultiThreadedService(String, int, long, JSAMultiThreadedService.ThreadType)}.
	 *
	 * @param name the service name.
	 * @param wakeLockName the wake lock tag, or <code>null</code> for the service class name.
	 */
	public JSAAwakeIntentService(String name, String wakeLockName, int maxThreadCount, long logFrequencyMillis, ThreadType threadType) {
		super(name, maxThreadCount, logFrequencyMillis, threadType);
		mWakeLockName = wakeLockName;
	}

	// Overridden Methods ===============================================================================================

	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager == null) {
			JSALogUtil.e("no power manager, running without a wake lock: " + getClass().getName());
			return;
		}
		// a tag is required; fall back to the class name
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mWakeLockName != null ? mWakeLockName : getClass().getName());
		mWakeLock.setReferenceCounted(true);
	}

	/**
	 * Acquires the wake lock once for this intent, then queues it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PowerManager.WakeLock wakeLock = mWakeLock;
		if (wakeLock != null && !isStopped()) {
			synchronized (wakeLock) {
				wakeLock.acquire();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Releases the wake lock once for this intent, then marks it handled.
	 */
	@Override
	protected void onHandlerThreadIntentHandled(Looper serviceThreadLooper, Intent intent) {
		PowerManager.WakeLock wakeLock = mWakeLock;
		if (wakeLock != null) {
			// checked, so a stray call cannot under-lock the wake lock
			synchronized (wakeLock) {
				if (wakeLock.isHeld())
					wakeLock.release();
			}
		}
		super.onHandlerThreadIntentHandled(serviceThreadLooper, intent);
	}

	/**
	 * Releases every hold still on the wake lock, for intents that never ended.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		PowerManager.WakeLock wakeLock = mWakeLock;
		if (wakeLock != null) {
			synchronized (wakeLock) {
				while (wakeLock.isHeld())
					wakeLock.release();
			}
		}
	}

}
