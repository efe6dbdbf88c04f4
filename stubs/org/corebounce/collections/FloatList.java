// Replacement for outside code (org.corebounce.collections): list of primitive floats, written from the plug-in's callers.
package org.corebounce.collections;

public class FloatList {
	private float[] data = {};

	public float get(int index) {
		return data[index];
	}

	public int size() {
		return data.length;
	}
}
