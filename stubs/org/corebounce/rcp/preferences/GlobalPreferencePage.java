// Replacement for outside code (org.corebounce.rcp.preferences): switches the store the global preference page edits, written from the plug-in's callers.
package org.corebounce.rcp.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

public final class GlobalPreferencePage {
	private static IPreferenceStore alternateStore;

	private GlobalPreferencePage() {
	}

	public static synchronized void setAlternateStore(IPreferenceStore store) {
		alternateStore = store;
	}

	public static synchronized void removeStore(IPreferenceStore store) {
		if (alternateStore == store)
			alternateStore = null;
	}
}
