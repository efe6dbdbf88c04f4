// Replacement for outside code (com.esri.gc): CGA string array value, written from the plug-in's callers.
package com.esri.gc;

public final class StringArray extends Array {
	public static final StringArray EMPTY_ARRAY = new StringArray(new String[0], 0);

	private final String[] values;

	public StringArray(String[] values, int numRows) {
		super(numRows);
		this.values = values;
	}

	@Override
	public String[] getValues() {
		return values;
	}

	@Override
	protected String elementToString(int index) {
		return values[index];
	}
}
