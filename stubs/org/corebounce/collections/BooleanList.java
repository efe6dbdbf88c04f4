// Replacement for outside code (org.corebounce.collections): growable list of primitive booleans, written from the plug-in's callers.
package org.corebounce.collections;

import java.util.Arrays;

public class BooleanList {
	private boolean[] data;
	private int size;

	public BooleanList() {
		this(8);
	}

	public BooleanList(int capacity) {
		data = new boolean[capacity];
	}

	public void ensureCapacity(int capacity) {
		if (capacity > data.length) {
			data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
		}
	}

	public void add(boolean value) {
		ensureCapacity(size + 1);
		data[size++] = value;
	}

	public boolean get(int index) {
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

	public boolean[] toBooleanArray() {
		return Arrays.copyOf(data, size);
	}
}
