/*
 * Runs one background job inside an async task. doInBackground picks the bundle, runs the job with
 * this task as its stoppable process, and on an exception logs it and returns the job's
 * handleException result instead. isStopped reports cancellation, so a job polling its process
 * sees when the task is cancelled.
 */
package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

public class JSABackgroundJobAsyncTask<T> extends JSANamedAsyncTask<Bundle, Void, T> implements JSAStoppableProcess {
	protected final JSABackgroundJob<T> mJob;
	protected final Context mContext;
	protected final Handler mUIThreadHandler;
	protected Bundle mBundle;
	
	public JSABackgroundJobAsyncTask(JSABackgroundJob<T> job, Context context, Bundle bundle) {
		if (job == null)
			throw new IllegalArgumentException(this.getClass().toString() + ": job cannot be null");
		// A Handler created with no looper binds to the constructing thread's looper, so the task
		// must be built on the UI thread for UI posts to land there.
		mUIThreadHandler = new Handler();
		mContext = context.getApplicationContext();
		mBundle = bundle;
		mJob = job;
	}
	
	/**
	 * mBundle stays null here, so only a bundle passed to execute reaches the job.
	 */
	public JSABackgroundJobAsyncTask(JSABackgroundJob<T> job, Context context) {
		if (job == null)
			throw new IllegalArgumentException(this.getClass().toString() + ": job cannot be null");
		mUIThreadHandler = new Handler();
		mContext = context.getApplicationContext();
		mJob = job;
	}

	@Override
	protected T doInBackground(Bundle... params) {
		Bundle bundle = null;
		// A first param that is non-null wins; no params or a null first param fall back to
		// mBundle.
		if (params.length != 0)
			bundle = params[0];
		if (bundle == null)
			bundle = mBundle;
		
		super.doInBackground(params);
		
		T result = null;
		try {
			result = mJob.execute(mContext, bundle, mUIThreadHandler, this);
		} catch (Exception e) {
			// Overriding this changes only the logging; handleException still runs afterwards.
			onDoInBackgroundException(e);
			result = mJob.handleException(mContext, bundle, e, mUIThreadHandler, this);
		}
		return result;
	}
	
	protected void onDoInBackgroundException(Exception e) {
		JSALogUtil.e("error handling background job [" + mJob.getName() + "]", e, JSABackgroundJob.class, mJob.getClass());
	}

	@Override
	public boolean isStopped() {
		return isCancelled();
	}
}
