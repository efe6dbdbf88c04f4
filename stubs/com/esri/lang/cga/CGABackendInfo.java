// Replacement for outside code (com.esri.lang.cga): the CGA value types (bool, float, string and their arrays), written from the plug-in's callers.
package com.esri.lang.cga;

public final class CGABackendInfo {
	private CGABackendInfo() {
	}

	/** The element types; the attribute stores rely on the order BOOL, FLOAT, STR. */
	public enum SimpleType {
		BOOL(Boolean.FALSE), FLOAT(Double.valueOf(0.0)), STR("");

		private final Object defaultValue;

		private SimpleType(Object defaultValue) {
			this.defaultValue = defaultValue;
		}

		/** @return false, 0.0 or "" */
		public Object getDefaultValue() {
			return defaultValue;
		}
	}

	public enum Type {
		BOOL(SimpleType.BOOL, false), FLOAT(SimpleType.FLOAT, false), STR(SimpleType.STR, false),
		BOOLA(SimpleType.BOOL, true), FLOATA(SimpleType.FLOAT, true), STRA(SimpleType.STR, true);

		private final SimpleType simpleType;
		private final boolean array;

		private Type(SimpleType simpleType, boolean array) {
			this.simpleType = simpleType;
			this.array = array;
		}

		public boolean isArray() {
			return array;
		}

		/** @return the element type */
		public SimpleType toSimpleType() {
			return simpleType;
		}

		/** @return the array type with the same element type (arrays return themselves) */
		public Type toArrayType() {
			switch (simpleType) {
			case BOOL:
				return BOOLA;
			case FLOAT:
				return FLOATA;
			default:
				return STRA;
			}
		}
	}
}
