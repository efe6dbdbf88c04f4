// Replacement for outside code (org.corebounce.caf): message lookup and reverse lookup for UI texts (no translations are shipped, so texts are their keys), written from the plug-in's callers.
package org.corebounce.caf;

public final class I18Ncaf {
	private I18Ncaf() {
	}

	/** @return the marked key, shown where a translation is missing */
	public static String flagText(String key) {
		return "!" + key + "!";
	}

	/** @return the UI text for a key */
	public static String t(String key) {
		return key;
	}

	/** Inverse of {@link #t(String)}: @return the key a UI text was made from */
	public static String ti(String text) {
		return text;
	}
}
