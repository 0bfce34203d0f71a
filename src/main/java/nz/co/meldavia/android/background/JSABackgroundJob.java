package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Interface for an object that can perform some work in the background.
 * 
 *
 * @param <T> the result from the execution of this job.
 */
public interface JSABackgroundJob<T> {
	/**
	 * Interface for a {@link JSABackgroundJob job} that executes asynchronously.
	 * 
	 *
	 * @param <T>
	 */
	public static interface AsynchronousBackgroundJob<T> {
		/**
		 * Assign a job terminator to this {@link AsynchronousBackgroundJob job}
		 * allowing it to notify the executor when it is finished.
		 * 
		 * @param terminator
		 */
		public void setJobTerminator(JobTerminator terminator);
		
		/**
		 * Get the {@link JobTerminator job terminator} that can be used to
		 * notify the executor that this job is finished.
		 * 
		 * @return the {@link JobTerminator job terminator} used to notify
		 * the executor that this job is finished.
		 */
		public JobTerminator getJobTerminator();

		/**
		 * A class used to notify an executor that an {@link AsynchronousBackgroundJob}
		 * has finished it's work.
		 * 
		 *
		 */
		public static interface JobTerminator {
			/**
			 * Notify the executor that this {@link AsynchronousBackgroundJob}
			 * is finished.
			 */
			public void terminate();
		}
	}
	
	/**
	 * Abstract, simple implementation of the {@link JSABackgroundJob}
	 * interface that provides a default name for the job, sets the
	 * name of the bundle used to provide job specific parameters and
	 * that provides an empty implementation of {@link #execute(Context, Bundle, Handler, JSAStoppableProcess)}
	 * and {@link #handleException(Context, Bundle, Exception, Handler, JSAStoppableProcess)}.
	 * 
	 *
	 * @param <T>
	 */
	public static abstract class SimpleBackgroundJob<T> implements JSABackgroundJob<T> {
		/**
		 * Uses the runtime class's simple name, so each subclass is logged under its own name
		 * without overriding.
		 */
		@Override
		public String getName() {
			return getClass().getSimpleName();
		}

		/**
		 * Jobs that do not override this all read their parameters from the same extras key.
		 */
		@Override
		public String getBundleName() {
			return "bundle";
		}
	
		/**
		 * With neither execute overload overridden, the job does nothing and yields null.
		 */
		@Deprecated
		@Override
		public T execute(Context context, Bundle bundle, Handler uiThreadHandler) throws Exception {
			// do nothing
			return null;
		}

		/**
		 * Executors call this overload. By default it forwards to the three-argument form and
		 * drops the stoppable process. Override this one to observe stop requests.
		 */
		@Override
		public T execute(Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception {
			// by default we just execute without the service parameter - unless we 
			// know better we don't need it in this job
			return execute(context, bundle, uiThreadHandler);
		}
		
		/**
		 * The default recovery yields null as the job result.
		 */
		@Deprecated
		@Override
		public T handleException(Context context, Bundle bundle, Exception e, Handler uiThreadHandler) {
			return null;
		}
		
		/**
		 * Executors call this overload, which forwards the same way as execute.
		 */
		@Override
		public T handleException(Context context, Bundle bundle, Exception e, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) {
			// by default we just handle the exception without the service parameter
			return handleException(context, bundle, e, uiThreadHandler);
		}
		
	}

	/**
	 * The terminator stays null until an executor calls setJobTerminator.
	 */
	public static abstract class SimpleAsynchronousBackgroundJob<T> extends SimpleBackgroundJob<T> implements AsynchronousBackgroundJob<T> {
		private JobTerminator mJobTerminator;
		
		@Override
		public void setJobTerminator(JobTerminator terminator) {
			mJobTerminator = terminator;
		}
		
		@Override
		public JobTerminator getJobTerminator() {
			return mJobTerminator;
		}
	}

	/**
	 * Runs a job synchronously on the calling thread. Exceptions from execute do not escape; the
	 * value from handleException becomes the result. An exception thrown by handleException itself
	 * propagates.
	 */
	public static class Helper {
		
		public static <T> T execute(JSABackgroundJob<T> job, Context context, Bundle bundle, Handler uiThreadHandler) {
			return execute(job, context, bundle, uiThreadHandler, true);
		}
		
		public static <T> T execute(JSABackgroundJob<T> job, Context context, Bundle bundle, Handler uiThreadHandler, boolean logException) {
			// Runs without a stoppable process, so the job receives null for it.
			return execute(job, context, bundle, uiThreadHandler, null, logException);
		}
		
		public static <T> T execute(JSABackgroundJob<T> job, Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) {
			return execute(job, context, bundle, uiThreadHandler, stoppableProcess, true);
		}
		
		public static <T> T execute(JSABackgroundJob<T> job, Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess, boolean logException) {
			// Checked before the try, so a null job fails fast instead of reaching
			// handleException.
			if (job == null)
				throw new IllegalArgumentException("job cannot be null");
			
			T result;
			try {
				result = job.execute(context, bundle, uiThreadHandler, stoppableProcess);
			} catch (Exception e) {
				String errorMessage = "error handling background job [" + job.getName() + "]";
				// Logging is optional, but handleException always runs after a failure.
				if (logException)
					JSALogUtil.e(errorMessage, e, JSABackgroundJob.class, job.getClass());
				result = job.handleException(context, bundle, e, uiThreadHandler, stoppableProcess);
			}
			return result;
		}
	}

	/**
	 * Get the name of this job, used for logging.
	 * 
	 * @return the name of this job, used for logging.
	 */
	public String getName();
	
	/**
	 * Get the name of the bundle used by this job.
	 * 
	 * @return the name of the bundle used by this job.
	 */
	public String getBundleName();
	
	/**
	 * Execute this background job.
	 *
	 * @param context the Context that is executing this job.
	 * @param bundle an arguments bundle that describes this job.
	 * @param uiThreadHandler a Handler used for the execution of
	 * 			operations that are to be performed on the UI thread.
	 * 			This is useful for performing operations such as
	 * 			displaying Toasts.
	 * @return the result of the job executed.
	 * 
	 * @throws Exception if any errors occur.
	 */
	public T execute(Context context, Bundle bundle, Handler uiThreadHandler) throws Exception;
	
	/**
	 * Execute this background job.
	 *
	 * @param context the Context that is executing this job.
	 * @param bundle an arguments bundle that describes this job.
	 * @param uiThreadHandler a Handler used for the execution of
	 * 			operations that are to be performed on the UI thread.
	 * 			This is useful for performing operations such as
	 * 			displaying Toasts.
	 * @param stoppableProcess providing a means for the job to inspect
	 * 			the status of the process (stopping, stopped etc), or
	 * 			interact with it by terminating, restarting etc.
	 * @return the result of the job executed.
	 * 
	 * @throws Exception if any errors occur.
	 */
	public T execute(Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception;
	
	/**
	 * Handle the occurrence of an exception that occurred during the execution
	 * of this job.
	 * 
	 * @param context the Context that is executing this job.
	 * @param bundle an arguments bundle that describes this job.
	 * @param e the Exception that occurred from the execution of this job.
	 * @param uiThreadHandler a Handler used for the execution of
	 * 			operations that are to be performed on the UI thread.
	 * 			This is useful for performing operations such as
	 * 			displaying Toasts.
	 * @return the result of the job if it succeeds.
	 */
	public T handleException(Context context, Bundle bundle, Exception e, Handler uiThreadHandler);
	
	/**
	 * Handle the occurrence of an exception that occurred during the execution
	 * of this job.
	 * 
	 * @param context the Context that is executing this job.
	 * @param bundle an arguments bundle that describes this job.
	 * @param e the Exception that occurred from the execution of this job.
	 * @param uiThreadHandler a Handler used for the execution of
	 * 			operations that are to be performed on the UI thread.
	 * 			This is useful for performing operations such as
	 * 			displaying Toasts.
	 * @param stoppableProcess providing a means for the job to inspect
	 * 			the status of the process (stopping, stopped etc), or
	 * 			interact with it by terminating, restarting etc.
	 * @return the result of the job if it succeeds.
	 */
	public T handleException(Context context, Bundle bundle, Exception e, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess);
}
