// Replacement for outside code (org.corebounce.lib3d2.state): the camera bookmarks of a scene, written from the plug-in's callers.
package org.corebounce.lib3d2.state;

import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;
import org.corebounce.lib3d2.trans.IC3DOriginProvider;

public class C3DBookmarks extends C3DCameraStates<C3DCameraState> {
	private IC3DOriginProvider originProvider;

	public C3DBookmarks(IC3DPreferencesCallback preferences) {
		super(preferences);
	}

	/** The scene whose origin the bookmarked positions relate to. */
	public void SetOriginProvider(IC3DOriginProvider originProvider) {
		this.originProvider = originProvider;
	}

	@Override
	protected C3DCameraState create(String name) {
		return new C3DCameraState(this, name);
	}
}
