// Replacement for outside code (org.corebounce.lib3d2.preferences): where the 3D library keeps its settings, written from the plug-in's callers.
package org.corebounce.lib3d2.preferences;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.state.C3DBookmarks;
import org.corebounce.lib3d2.state.C3DCameraStates;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.state.C3DLightState;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Overloads pick the preference store for each kind of caller; bookmarks and cameras come
 * alongside.
 */
public interface IC3DPreferencesCallback {
	String getKey();

	IPreferenceStore getStore(C3DContext context);

	IPreferenceStore getStore(C3DCameraStates<?> states);

	IPreferenceStore getStore(C3DLightState state);

	IPreferenceStore getStore(View3DPreferencePage page);

	IPreferenceStore getStore(View3DLightPage page);

	IPreferenceStore getStore(View3DCamerasPage page);

	IPreferenceStore getStore(View3DBookmarksPage page);

	C3DBookmarks getBookmarks();

	C3DCameras getCameras();
}
