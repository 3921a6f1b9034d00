/*
 * Stand-in for the ej.basictool library, which no registry here serves: hands on to java.util.Arrays.
 */
package ej.basictool;

import java.util.Arrays;

public final class ArrayTools {

	private ArrayTools() {
	}

	/**
	 * Returns a new array of the same component type, one longer, with the element last.
	 */
	public static <T> T[] add(T[] array, T element) {
		T[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = element;
		return result;
	}
}
