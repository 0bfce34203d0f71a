/*
 * Static helpers that turn arrays into lists and back: varargs into a growable list, ints into
 * boxed Integers, each element mapped into a new list, and a list into an array of a given class.
 */
package nz.co.meldavia.android.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class for arrays and lists.
 */
public class JSAArrayUtil {

	// Static Classes ===================================================================================================

	/**
	 * Maps one value of type F to one of type T.
	 */
	public interface MapFunction<F, T> {
		T map(F from);
	}

	// Static Methods ===================================================================================================

	@SafeVarargs
	public static <T> ArrayList<T> toArrayList(T... items) {
		// Arrays.asList is a fixed-size view over the array, so copying it into an ArrayList lets
		// callers add and remove.
		return new ArrayList<T>(Arrays.asList(items));
	}

	public static Integer[] fromPrimitive(int[] values) {
		Integer[] result = new Integer[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i];
		}
		return result;
	}

	public static <F, T> List<T> map(F[] items, MapFunction<F, T> function) {
		List<T> result = new ArrayList<T>(items.length);
		for (F item : items) {
			result.add(function.map(item));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(List<T> items, Class<T> clazz) {
		// clazz sets the array's runtime component type, which a generic T[] cannot; at the list's
		// exact size, toArray fills this array.
		return items.toArray((T[]) Array.newInstance(clazz, items.size()));
	}

}
