// Replacement for outside code (org.corebounce.collections): growable typed list of references that yields typed arrays, written from the plug-in's callers.
package org.corebounce.collections;

import java.lang.reflect.Array;
import java.util.Arrays;

public class RefList<T> {
	private final Class<T> type;
	private T[] data;
	private int size;

	public RefList(Class<T> type) {
		this(type, 8);
	}

	@SuppressWarnings("unchecked")
	public RefList(Class<T> type, int capacity) {
		this.type = type;
		data = (T[]) Array.newInstance(type, capacity);
	}

	public void ensureCapacity(int capacity) {
		if (capacity > data.length) {
			data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
		}
	}

	public void add(T value) {
		ensureCapacity(size + 1);
		data[size++] = value;
	}

	public T get(int index) {
		return data[index];
	}

	public int size() {
		return size;
	}

	public int getSize() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/** @return a new array of the element type (e.g. String[]) holding the elements. */
	@SuppressWarnings("unchecked")
	public T[] toSimpleArray() {
		T[] result = (T[]) Array.newInstance(type, size);
		System.arraycopy(data, 0, result, 0, size);
		return result;
	}
}
