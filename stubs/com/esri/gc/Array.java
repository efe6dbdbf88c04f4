// Replacement for outside code (com.esri.gc): CGA array value (elements row after row plus the row count), written from the plug-in's callers.
package com.esri.gc;

public abstract class Array {
	private final Object values;
	private final int numRows;

	protected Array(Object values, int numRows) {
		this.values = values;
		this.numRows = numRows;
	}

	/** @return the primitive or String array holding all elements, row after row */
	public Object getValues() {
		return values;
	}

	public int getNumRows() {
		return numRows;
	}

	/** Formats the array like CGA does: {@code [a,b;c,d]}, rows separated by ';'. */
	@Override
	public String toString() {
		int n = java.lang.reflect.Array.getLength(values);
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < n; i++) {
			if (i > 0)
				sb.append(i % (n / numRows) == 0 ? ';' : ',');
			sb.append(java.lang.reflect.Array.get(values, i));
		}
		return sb.append(']').toString();
	}
}
