// Replacement for outside code (org.corebounce.collections): set of distinct ints iterable in ascending order, written from the plug-in's callers.
package org.corebounce.collections;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class SortedIntSet {
	private int[] data = new int[16];
	private int size;
	private boolean normalized = true;

	public void add(int value) {
		if (size == data.length) {
			normalize();
			if (size == data.length) {
				data = Arrays.copyOf(data, size * 2);
			}
		}
		if (normalized && size > 0 && data[size - 1] >= value) {
			normalized = false;
		}
		data[size++] = value;
	}

	/** Sorts the elements and drops duplicates. */
	private void normalize() {
		if (normalized) {
			return;
		}
		Arrays.sort(data, 0, size);
		int n = 0;
		for (int i = 0; i < size; i++) {
			if (n == 0 || data[n - 1] != data[i]) {
				data[n++] = data[i];
			}
		}
		size = n;
		normalized = true;
	}

	public int size() {
		normalize();
		return size;
	}

	/** @return the elements in ascending order. */
	public Iterable<Integer> sorted() {
		normalize();
		final int[] elements = Arrays.copyOf(data, size);
		return () -> new Iterator<Integer>() {
			private int idx;

			@Override
			public boolean hasNext() {
				return idx < elements.length;
			}

			@Override
			public Integer next() {
				if (idx >= elements.length) {
					throw new NoSuchElementException();
				}
				return elements[idx++];
			}
		};
	}
}
