package com.talmetra.cemodel.attributes;

import com.esri.gc.Array;
import com.esri.lang.cga.CGABackendInfo;

/**
 * A CGA array value: the elements of all rows in one primitive or String array (row after row) and the number of rows.
 */
public final class Array2D<T> {
	private final T   values;
	private final int numRows;

	public Array2D(T values, int numRows) {
		this.values  = values;
		this.numRows = numRows;
	}

	@SuppressWarnings("unchecked")
	public Array2D(Array array) {
		this((T) array.getValues(), array.getNumRows());
	}

	public T getValues() {
		return values;
	}

	public int getNumRows() {
		return numRows;
	}

	public int getNumColumns() {
		return numRows == 0 ? 0 : java.lang.reflect.Array.getLength(values) / numRows;
	}

	/**
	 * Returns the value an attribute of the given type has where it is not defined.
	 * @return the simple type's default or an empty array.
	 */
	public static Object getDefaultValue(CGABackendInfo.Type type) {
		if (!type.isArray()) return type.toSimpleType().getDefaultValue();
		switch (type.toSimpleType()) {
		case BOOL:
			return new Array2D<boolean[]>(new boolean[0], 0);
		case FLOAT:
			return new Array2D<double[]>(new double[0], 0);
		default:
			return new Array2D<String[]>(new String[0], 0);
		}
	}
}
