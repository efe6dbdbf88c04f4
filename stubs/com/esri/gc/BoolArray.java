// Replacement for outside code (com.esri.gc): CGA bool array value, written from the plug-in's callers.
package com.esri.gc;

public final class BoolArray extends Array {
	public static final BoolArray EMPTY_ARRAY = new BoolArray(new boolean[0], 0);

	private final boolean[] values;

	public BoolArray(boolean[] values, int numRows) {
		super(numRows);
		this.values = values;
	}

	@Override
	public boolean[] getValues() {
		return values;
	}

	@Override
	protected String elementToString(int index) {
		return Boolean.toString(values[index]);
	}
}
