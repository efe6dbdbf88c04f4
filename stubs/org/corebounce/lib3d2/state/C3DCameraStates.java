// Replacement for outside code (org.corebounce.lib3d2.state): list of named camera states kept in the preferences, written from the plug-in's callers.
package org.corebounce.lib3d2.state;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;
import org.eclipse.jface.preference.IPreferenceStore;

public abstract class C3DCameraStates<T extends C3DCameraState> {
	/** Preference key of the state names, one per line. */
	protected static final String KEY_NAMES = "names";

	private final IC3DPreferencesCallback preferences;

	protected C3DCameraStates(IC3DPreferencesCallback preferences) {
		this.preferences = preferences;
	}

	protected abstract T create(String name);

	/** The states stored in the preferences, in stored order. */
	public List<T> getAll() {
		List<T> result = new ArrayList<>();
		IPreferenceStore store = preferences == null ? null : preferences.getStore(this);
		if (store == null)
			return result;
		for (String name : store.getString(KEY_NAMES).split("\n"))
			if (!name.isEmpty())
				result.add(create(name));
		return result;
	}
}
