package nz.co.meldavia.android.service;

/**
 * A process that background work runs in, such as a service or an AsyncTask. A job handed one can
 * poll it to learn whether it should give up its work early.
 *
 */
public interface JSAStoppableProcess {

	/**
	 * Returns whether this process has stopped, for example because its service was destroyed or
	 * its task was cancelled. Work running in a stopped process should end as soon as it can.
	 *
	 * @return <code>true</code> once this process has stopped.
	 */
	public boolean isStopped();

}
