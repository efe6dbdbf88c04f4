// Replacement for outside code (com.esri.gc): CGA bool array value, written from the plug-in's callers.
package com.esri.gc;

public final class BoolArray extends Array {
	public static final BoolArray EMPTY_ARRAY = new BoolArray(new boolean[0], 0);

	public BoolArray(boolean[] values, int numRows) {
		super(values, numRows);
	}
}
