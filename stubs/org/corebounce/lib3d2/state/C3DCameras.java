// Replacement for outside code (org.corebounce.lib3d2.state): the stored cameras of the 3D views, written from the plug-in's callers.
package org.corebounce.lib3d2.state;

import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;

public class C3DCameras extends C3DCameraStates<C3DCameraState> {
	public C3DCameras(IC3DPreferencesCallback preferences) {
		super(preferences);
	}
}
