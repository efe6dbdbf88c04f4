// Replacement for outside code (org.corebounce.collections): growable list of primitive doubles, written from the plug-in's callers.
package org.corebounce.collections;

import java.util.Arrays;

public class DoubleList {
	private double[] data;
	private int size;

	public DoubleList() {
		this(8);
	}

	public DoubleList(int capacity) {
		data = new double[capacity];
	}

	public void ensureCapacity(int capacity) {
		if (capacity > data.length) {
			data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
		}
	}

	public void add(double value) {
		ensureCapacity(size + 1);
		data[size++] = value;
	}

	public double get(int index) {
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

	public double[] toSimpleArray() {
		return Arrays.copyOf(data, size);
	}
}
