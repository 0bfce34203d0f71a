package nz.co.meldavia.android.event;

/**
 * Listener for events of type E, such as the property changes a model dispatches.
 *
 * @param <E> the type of event received
 */
public interface JSAOnEventListener<E> {

	/**
	 * Called for each event dispatched to this listener.
	 *
	 * @param event the event
	 */
	public void onEvent(E event);

}
