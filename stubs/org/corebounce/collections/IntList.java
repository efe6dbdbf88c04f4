// Replacement for outside code (org.corebounce.collections): growable list of primitive ints, written from the plug-in's callers.
package org.corebounce.collections;

import java.util.Arrays;

public class IntList implements Cloneable {
	private int[] data;
	private int size;

	public IntList() {
		this(8);
	}

	public IntList(int capacity) {
		data = new int[capacity];
	}

	public void ensureCapacity(int capacity) {
		if (capacity > data.length) {
			data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
		}
	}

	public void add(int value) {
		ensureCapacity(size + 1);
		data[size++] = value;
	}

	public void addAll(IntList other) {
		ensureCapacity(size + other.size);
		System.arraycopy(other.data, 0, data, size, other.size);
		size += other.size;
	}

	public int get(int index) {
		return data[index];
	}

	public int indexOf(int value) {
		for (int i = 0; i < size; i++) {
			if (data[i] == value) {
				return i;
			}
		}
		return -1;
	}

	public boolean contains(int value) {
		return indexOf(value) >= 0;
	}

	/** Removes the element at <code>index</code> and returns it. */
	public int remove(int index) {
		int result = get(index);
		System.arraycopy(data, index + 1, data, index, size - index - 1);
		size--;
		return result;
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public void sort() {
		Arrays.sort(data, 0, size);
	}

	public int[] toSimpleArray() {
		return Arrays.copyOf(data, size);
	}

	@Override
	public IntList clone() {
		try {
			IntList result = (IntList) super.clone();
			result.data = data.clone();
			return result;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
