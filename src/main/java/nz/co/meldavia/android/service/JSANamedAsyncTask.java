package nz.co.meldavia.android.service;

import android.os.AsyncTask;

/**
 * An {@link AsyncTask} that names the worker thread it runs on after the task, so the thread can
 * be recognised in thread dumps and the debugger. Subclasses call
 * <code>super.doInBackground(params)</code> first from their own {@link #doInBackground(Object[])}.
 *
 * @param <Params> the type of the parameters passed to the task.
 * @param <Progress> the type of the progress units published while the task runs.
 * @param <Result> the type of the task's result.
 */
public abstract class JSANamedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	// Protected Methods ================================================================================================

	/**
	 * Returns the name given to the worker thread: the simple name of the task's class, or its full
	 * name for an anonymous class, which has no simple name.
	 *
	 * @return the worker thread name.
	 */
	protected String getThreadName() {
		String name = getClass().getSimpleName();
		return name.length() != 0 ? name : getClass().getName();
	}

	// Overridden Methods ===============================================================================================

	/**
	 * Names the current worker thread after this task (see {@link #getThreadName()}). AsyncTask
	 * threads are pooled, so the name stays until the next task renames the thread.
	 *
	 * @return always <code>null</code>.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Result doInBackground(Params... params) {
		Thread.currentThread().setName(getThreadName());
		return null;
	}

}
