// Replacement for outside code (org.corebounce.lib3d2.state): the camera bookmarks of a scene, written from the plug-in's callers.
package org.corebounce.lib3d2.state;

import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;
import org.corebounce.lib3d2.trans.IC3DOriginProvider;

public class C3DBookmarks extends C3DCameraStates<C3DCameraState> {
	public C3DBookmarks(IC3DPreferencesCallback preferences) {
		super(preferences);
	}

	/** The scene whose origin the bookmarked positions relate to (positions are not kept here). */
	public void SetOriginProvider(IC3DOriginProvider originProvider) {
	}
}
