// Replacement for outside code (com.esri.gc): CGA float array value (double elements), written from the plug-in's callers.
package com.esri.gc;

public final class FloatArray extends Array {
	public static final FloatArray EMPTY_ARRAY = new FloatArray(new double[0], 0);

	public FloatArray(double[] values, int numRows) {
		super(values, numRows);
	}
}
