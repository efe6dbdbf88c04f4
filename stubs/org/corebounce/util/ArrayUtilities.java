// Replacement for outside code (org.corebounce.util): array helpers for object and primitive arrays (allocate, append, remove, drop, read), written from the plug-in's callers.
package org.corebounce.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

public final class ArrayUtilities {
	private ArrayUtilities() {
	}

	/** A new array of the given length whose component type is the class of the prototype element. */
	public static Object alloc1D(Object prototype, int length) {
		return Array.newInstance(prototype.getClass(), length);
	}

	/** A copy of the array (object or primitive) with the element added at the end. */
	public static Object append(Object array, Object element) {
		int length = Array.getLength(array);
		Object result = Array.newInstance(array.getClass().getComponentType(), length + 1);
		System.arraycopy(array, 0, result, 0, length);
		Array.set(result, length, element);
		return result;
	}

	/** {0, 1, ..., n-1}. */
	public static int[] countUp(int n) {
		int[] result = new int[n];
		for (int i = 0; i < n; i++)
			result[i] = i;
		return result;
	}

	/** A copy of the array (object or primitive) without its last count elements. */
	public static Object dropLast(int count, Object array) {
		int length = Math.max(0, Array.getLength(array) - count);
		Object result = Array.newInstance(array.getClass().getComponentType(), length);
		System.arraycopy(array, 0, result, 0, length);
		return result;
	}

	/** The element at the index, primitives boxed. */
	public static Object get(Object array, int index) {
		return Array.get(array, index);
	}

	/** The array without the elements equal to the given one (the same array if there is none). */
	public static <T> T[] remove(T[] array, T element) {
		int count = 0;
		for (T t : array)
			if (Objects.equals(t, element))
				count++;
		if (count == 0)
			return array;
		T[] result = Arrays.copyOf(array, array.length - count);
		int j = 0;
		for (T t : array)
			if (!Objects.equals(t, element))
				result[j++] = t;
		return result;
	}

	/** A copy of the array (object or primitive) without the element at the index. */
	public static Object remove(Object array, int index) {
		int length = Array.getLength(array);
		Object result = Array.newInstance(array.getClass().getComponentType(), length - 1);
		System.arraycopy(array, 0, result, 0, index);
		System.arraycopy(array, index + 1, result, index, length - index - 1);
		return result;
	}
}
