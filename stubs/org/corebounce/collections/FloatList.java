// Replacement for outside code (org.corebounce.collections): growable list of primitive floats, written from the plug-in's callers.
package org.corebounce.collections;

import java.util.Arrays;

public class FloatList {
	private float[] data;
	private int size;

	public FloatList() {
		this(8);
	}

	public FloatList(int capacity) {
		data = new float[Math.max(capacity, 1)];
	}

	public void add(float value) {
		if (size == data.length) {
			data = Arrays.copyOf(data, data.length * 2);
		}
		data[size++] = value;
	}

	public float get(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		return data[index];
	}

	public int size() {
		return size;
	}
}
