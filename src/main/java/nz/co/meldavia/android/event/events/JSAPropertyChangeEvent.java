package nz.co.meldavia.android.event.events;

/**
 * Event telling that a property changed. It equals another event of the same property name, and
 * also a String holding that name, so listeners can test <code>event.equals("property_name")</code>.
 */
public class JSAPropertyChangeEvent {

	// Instance Variables ===============================================================================================

	private final String mPropertyName;

	// Constructors =====================================================================================================

	public JSAPropertyChangeEvent(String propertyName) {
		if (propertyName == null) {
			throw new IllegalArgumentException("propertyName cannot be null");
		}
		mPropertyName = propertyName;
	}

	// Overridden Methods ===============================================================================================

	@Override
	public boolean equals(Object o) {
		if (o instanceof JSAPropertyChangeEvent) {
			return mPropertyName.equals(((JSAPropertyChangeEvent) o).mPropertyName);
		}
		return mPropertyName.equals(o);
	}

	@Override
	public int hashCode() {
		return mPropertyName.hashCode();
	}

}
