// Replacement for outside code (org.corebounce.ui.preferences): typed access to JFace preference stores, written from the plug-in's callers.
package org.corebounce.ui.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

public final class PreferencesUtilities {
	private PreferencesUtilities() {
	}

	/** The stored value, or {@code defaultValue} when the store has neither a value nor a default for the key. */
	public static boolean getBoolean(IPreferenceStore store, String key, boolean defaultValue) {
		return store.contains(key) ? store.getBoolean(key) : defaultValue;
	}

	public static float getFloat(IPreferenceStore store, String key) {
		return store.getFloat(key);
	}

	public static String getString(IPreferenceStore store, String key) {
		return store.getString(key);
	}

	public static void set(IPreferenceStore store, String key, boolean value) {
		store.setValue(key, value);
	}
}
