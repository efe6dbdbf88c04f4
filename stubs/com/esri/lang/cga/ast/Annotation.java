// Stand-in for the CGA compiler's annotations (com.esri.lang.cga.ast): plain, lets the plug-in's code run.
package com.esri.lang.cga.ast;

public abstract class Annotation {

	/** The allowed values of an attribute and the labels shown for them. */
	public static class EnumRange extends Annotation {
		public EnumRange(String[] values, String[] labels) {
		}
	}

	/** A numeric range of an attribute. */
	public static class FloatRange extends Annotation {
	}
}
