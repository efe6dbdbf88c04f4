// Replacement for outside code (org.corebounce.caf): message lookup and reverse lookup for UI texts, written from the plug-in's callers.
package org.corebounce.caf;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class I18Ncaf {
	private static final ResourceBundle BUNDLE = load();

	private I18Ncaf() {
	}

	private static ResourceBundle load() {
		try {
			return ResourceBundle.getBundle("org.corebounce.caf.messages");
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/** @return the marked key, shown where a translation is missing */
	public static String flagText(String key) {
		return "!" + key + "!";
	}

	/** @return the UI text for a key (the key itself if there is no translation) */
	public static String t(String key) {
		return BUNDLE != null && BUNDLE.containsKey(key) ? BUNDLE.getString(key) : key;
	}

	/** Inverse of {@link #t(String)}: @return the key a UI text was made from */
	public static String ti(String text) {
		if (BUNDLE != null) {
			for (String key : BUNDLE.keySet()) {
				if (BUNDLE.getString(key).equals(text)) {
					return key;
				}
			}
		}
		return text;
	}
}
