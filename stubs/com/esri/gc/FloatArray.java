// Replacement for outside code (com.esri.gc): CGA float array value (double elements), written from the plug-in's callers.
package com.esri.gc;

public final class FloatArray extends Array {
	public static final FloatArray EMPTY_ARRAY = new FloatArray(new double[0], 0);

	private final double[] values;

	public FloatArray(double[] values, int numRows) {
		super(numRows);
		this.values = values;
	}

	@Override
	public double[] getValues() {
		return values;
	}

	@Override
	protected String elementToString(int index) {
		return Double.toString(values[index]);
	}
}
