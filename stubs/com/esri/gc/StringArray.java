// Replacement for outside code (com.esri.gc): CGA string array value, written from the plug-in's callers.
package com.esri.gc;

public final class StringArray extends Array {
	public static final StringArray EMPTY_ARRAY = new StringArray(new String[0], 0);

	public StringArray(String[] values, int numRows) {
		super(values, numRows);
	}
}
