// Replacement for outside code (com.esri.gc): CGA array value (elements row after row plus the row count), written from the plug-in's callers.
package com.esri.gc;

public abstract class Array {
	protected final int numRows;

	protected Array(int numRows) {
		this.numRows = numRows;
	}

	/** @return the primitive or String array holding all elements, row after row */
	public abstract Object getValues();

	public int getNumRows() {
		return numRows;
	}

	protected abstract String elementToString(int index);

	/** Formats the array like CGA does: {@code [a,b;c,d]}, rows separated by ';'. */
	@Override
	public String toString() {
		int n = java.lang.reflect.Array.getLength(getValues());
		int cols = numRows <= 0 ? n : n / numRows;
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				sb.append(cols > 0 && i % cols == 0 ? ';' : ',');
			}
			sb.append(elementToString(i));
		}
		return sb.append(']').toString();
	}
}
