package nz.co.meldavia.android.runnable;

import android.os.Handler;

/**
 * {@link java.lang.Runnable} that calls {@link #tick()} on the thread of a {@link Handler} once
 * every period, from {@link #start()} until {@link #stop()}. The first tick comes one period after
 * {@link #start()}; {@link #tick()} may call {@link #stop()} to make itself the last one.
 *
 */
public abstract class JSATickerRunnable implements Runnable {

	// Instance Variables ===============================================================================================

	private final Handler mHandler;
	private final long mPeriodMillis;
	private volatile boolean mStarted;

	// Constructors =====================================================================================================

	public JSATickerRunnable(Handler handler, long periodMillis) {
		this.mHandler = handler;
		this.mPeriodMillis = periodMillis;
	}

	// Public Methods ===================================================================================================

	public void start() {
		this.mStarted = true;
		this.mHandler.removeCallbacks(this);
		this.mHandler.postDelayed(this, this.mPeriodMillis);
	}

	public void stop() {
		this.mStarted = false;
		this.mHandler.removeCallbacks(this);
	}

	/**
	 * Called once every period on the handler's thread while the ticker is started.
	 */
	public abstract void tick();

	// Interface Methods ================================================================================================

	@Override
	public void run() {
		if (!this.mStarted) {
			return;
		}
		this.tick();
		if (this.mStarted) {
			this.mHandler.postDelayed(this, this.mPeriodMillis);
		}
	}

}
