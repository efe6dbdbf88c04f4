// Stand-in for the 3D view context (org.corebounce.lib3d2): plain, lets the plug-in's code run.
package org.corebounce.lib3d2;

import com.esri.renderer.IRenderer;

import java.util.Collection;

import org.corebounce.adapters.MeasurementUnitAdapter;
import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;
import org.corebounce.lib3d2.state.C3DLightState;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.Vector2D;

public class C3DContext {
	public MeasurementUnitAdapter dmu = new MeasurementUnitAdapter();
	public final C3DLightState light;
	public boolean selectionChanged;

	private final IC3DPreferencesCallback preferences;
	private final C3DCamera camera = new C3DCamera();

	public C3DContext(IC3DPreferencesCallback preferences) {
		this.preferences = preferences;
		this.light = new C3DLightState(preferences);
	}

	public IC3DPreferencesCallback getPreferences() {
		return preferences;
	}

	public C3DCamera getCamera() {
		return camera;
	}

	public IRenderer.Mode getInitialUiMode() {
		return null;
	}

	public void addObjects(Iterable<? extends IC3DObject> entities) {
	}

	public void removeObjects(Iterable<? extends IC3DObject> entities) {
	}

	public void clearObjects() {
	}

	public void updateObjects() {
	}

	public void updateObjects(Iterable<? extends IC3DObject> entities) {
	}

	public static void loadViewSettingsInternal(C3DContext view) {
		view.light.loadFromPreferences();
	}

	public static void storeViewSettingsInternal(C3DContext view) {
		view.light.storeToPreferences();
	}

	/** No height map sampling outside the renderer: 0. */
	public static float calculateMaxTerrainHeightAt(Collection<IC3DObject> terrains, C3DOrigin<?> origin, Vector2D wcPos, int maxDistance, int samples) {
		return 0;
	}
}
