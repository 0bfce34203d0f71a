package nz.co.meldavia.android.util;

/**
 * Utility class for managing boolean values
 *
 */
public class JSABooleanUtil {

	/**
	 * Returns boolean whether the class supplied refers to the boolean object
	 *
	 * @param clazz to check if is a boolean
	 * @return true if {@link Boolean#TYPE} primitive or {@link Boolean} wrapper
	 */
	public static boolean isBoolean(Class<?> clazz) {
		// Both the primitive boolean.class and Boolean.class count as boolean. A null clazz throws
		// NullPointerException.
		return (clazz.equals(Boolean.class) || clazz.equals(Boolean.TYPE));
	}

	// Static Classes ===================================================================================================

	/**
	 * Wrapper class for boolean values to be passed by reference.
	 */
	public static class BooleanWrapper {

		// Instance Variables ===========================================================================================

		private boolean mValue;

		// Constructors =================================================================================================

		/**
		 * Creates a new instance of this class with <code>false</code> as its initial value.
		 */
		public BooleanWrapper() {
			this(false);
		}

		/**
		 * Creates a new instance of this class with the provided value.
		 */
		public BooleanWrapper(boolean bool) {
			this.mValue = bool;
		}

		// Public Methods ===============================================================================================

		public boolean getValue() {
			return this.mValue;
		}

		public void setValue(boolean bool) {
			this.mValue = bool;
		}

		public boolean orValue(boolean arg) {
			// Once the value is true, it stays true whatever arg is passed.
			this.mValue = this.mValue || arg;
			return this.mValue;
		}

		public boolean andValue(boolean arg) {
			// Once the value is false, it stays false whatever arg is passed.
			this.mValue = this.mValue && arg;
			return this.mValue;
		}

		public boolean xorValue(boolean arg) {
			// Passing true flips the stored value. Passing false leaves it unchanged.
			this.mValue = this.mValue ^ arg;
			return this.mValue;
		}

		public boolean notValue(boolean arg) {
			this.mValue = !this.mValue;
			return this.mValue;
		}

		// Overridden Methods ===========================================================================================

		@Override
		public int hashCode() {
			return JSAHashUtil.hashCode(this.mValue);
		}

		@Override
		public boolean equals(Object o) {
			// Equality follows the current value, so changing the value also changes equals() and
			// hashCode(). An instance used as a hash key must not be changed.
			return (o instanceof BooleanWrapper) && (((BooleanWrapper) o).mValue == this.mValue);
		}

		@Override
		public String toString() {
			return Boolean.toString(this.mValue);
		}
	}

	/**
	 * Each read and each read-modify-write update runs under the instance's own lock. Callers can hold
	 * synchronized on the wrapper to make several calls act as one step.
	 */
	public static class SynchronisedBooleanWrapper extends BooleanWrapper {

		// Constructors =================================================================================================

		public SynchronisedBooleanWrapper() {
			super();
		}
		public SynchronisedBooleanWrapper(boolean bool) {
			super(bool);
		}

		// Public Methods ===============================================================================================

		@Override
		public boolean getValue() {
			synchronized (this) {
				return super.getValue();
			}
		}

		@Override
		public void setValue(boolean bool) {
			synchronized (this) {
				super.setValue(bool);
			}
		}

		@Override
		public boolean orValue(boolean arg) {
			synchronized (this) {
				return super.orValue(arg);
			}
		}

		@Override
		public boolean andValue(boolean arg) {
			synchronized (this) {
				return super.andValue(arg);
			}
		}

		@Override
		public boolean xorValue(boolean arg) {
			synchronized (this) {
				return super.xorValue(arg);
			}
		}

		@Override
		public boolean notValue(boolean arg) {
			synchronized (this) {
				return super.notValue(arg);
			}
		}

	}

}
