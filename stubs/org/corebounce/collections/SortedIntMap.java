// Replacement for outside code (org.corebounce.collections): map from int keys to values, kept sorted by key, written from the plug-in's callers.
package org.corebounce.collections;

import java.util.Arrays;

public class SortedIntMap<T> {
	private int[] keys = new int[8];
	private Object[] values = new Object[8];
	private int size;

	/** @return the value stored for <code>key</code>, or null. */
	@SuppressWarnings("unchecked")
	public T get(int key) {
		int idx = Arrays.binarySearch(keys, 0, size, key);
		return idx >= 0 ? (T) values[idx] : null;
	}

	public void put(int key, T value) {
		int idx = Arrays.binarySearch(keys, 0, size, key);
		if (idx >= 0) {
			values[idx] = value;
			return;
		}
		idx = -(idx + 1);
		if (size == keys.length) {
			keys = Arrays.copyOf(keys, size * 2);
			values = Arrays.copyOf(values, size * 2);
		}
		System.arraycopy(keys, idx, keys, idx + 1, size - idx);
		System.arraycopy(values, idx, values, idx + 1, size - idx);
		keys[idx] = key;
		values[idx] = value;
		size++;
	}
}
