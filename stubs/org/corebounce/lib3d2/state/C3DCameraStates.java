// Replacement for outside code (org.corebounce.lib3d2.state): list of named camera states kept in the preferences, written from the plug-in's callers.
package org.corebounce.lib3d2.state;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;

public abstract class C3DCameraStates<T extends C3DCameraState> {
	private final IC3DPreferencesCallback preferences;

	protected C3DCameraStates(IC3DPreferencesCallback preferences) {
		this.preferences = preferences;
	}

	/** The states whose names the preferences hold ("names", one per line), in stored order. */
	public List<C3DCameraState> getAll() {
		List<C3DCameraState> result = new ArrayList<>();
		for (String name : preferences.getStore(this).getString("names").split("\n"))
			if (!name.isEmpty())
				result.add(new C3DCameraState(this, name));
		return result;
	}
}
