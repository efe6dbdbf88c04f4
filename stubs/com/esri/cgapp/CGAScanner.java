// Stand-in for the CGA pre-processor/scanner (com.esri.cgapp): plain, lets the plug-in's code run.
package com.esri.cgapp;

public final class CGAScanner {
	/** The scanner token of the street width attribute: the per-edge array the plug-in keeps as EdgeAttribute.STREET_WIDTH. */
	public static final Token STREET_WIDTH = new Token("/edgeattr/streetwidths");

	private CGAScanner() {
	}

	public static final class Token {
		private final String name;

		private Token(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
