// Stand-in for the host's global preference page (org.corebounce.rcp.preferences): plain, lets the plug-in's code run.
package org.corebounce.rcp.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

public final class GlobalPreferencePage {
	private GlobalPreferencePage() {
	}

	public static void setAlternateStore(IPreferenceStore store) {
	}

	public static void removeStore(IPreferenceStore store) {
	}
}
