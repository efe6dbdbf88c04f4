// Stand-in for the CGA rule-language compiler (com.esri.lang.cga.ast): plain, lets the plug-in's code run.
package com.esri.lang.cga.ast;

public final class CGACommon {
	/** Separates a style name from the name of a definition in that style. */
	public static final String STYLE_SEP = "$";

	private CGACommon() {
	}
}
