// Replacement for outside code (com.esri.lang.cga.ast): value ranges that CGA annotations give attributes, written from the plug-in's callers.
package com.esri.lang.cga.ast;

public abstract class Annotation {

	/** The allowed values of an attribute and the labels shown for them. */
	public static class EnumRange extends Annotation {
		private final String[] values;
		private final String[] labels;

		public EnumRange(String[] values, String[] labels) {
			this.values = values;
			this.labels = labels;
		}
	}

	/** A numeric range of an attribute. */
	public static class FloatRange extends Annotation {
	}
}
