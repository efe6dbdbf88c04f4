// Stand-in for the 3D view context (org.corebounce.lib3d2): plain, lets the plug-in's code run.
package org.corebounce.lib3d2;

import com.esri.renderer.IRenderer;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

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
	private final Set<IC3DObject> objects = Collections.newSetFromMap(new IdentityHashMap<>());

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
		for (IC3DObject o : entities)
			objects.add(o);
	}

	public void removeObjects(Iterable<? extends IC3DObject> entities) {
		for (IC3DObject o : entities)
			objects.remove(o);
	}

	public void clearObjects() {
		objects.clear();
	}

	public void updateObjects() {
		selectionChanged = true;
	}

	public void updateObjects(Iterable<? extends IC3DObject> entities) {
		selectionChanged = true;
	}

	public static void loadViewSettingsInternal(C3DContext view) {
		if (view != null && view.light != null)
			view.light.loadFromPreferences();
	}

	public static void storeViewSettingsInternal(C3DContext view) {
		if (view != null && view.light != null)
			view.light.storeToPreferences();
	}

	/**
	 * No height map sampling outside the renderer: returns the highest top (world coordinates)
	 * of the terrains' bounding boxes that cover the position, 0 if none does.
	 */
	public static float calculateMaxTerrainHeightAt(Collection<IC3DObject> terrains, C3DOrigin<?> origin, Vector2D wcPos, int maxDistance, int samples) {
		double max = Double.NEGATIVE_INFINITY;
		for (IC3DObject t : terrains) {
			C3DBoundingBox bb = t.getBoundingBox();
			if (bb == null || !bb.isValid())
				continue;
			if (wcPos.x < origin.render2wcX(bb.ext[0]) || wcPos.x > origin.render2wcX(bb.ext[3]))
				continue;
			if (wcPos.y < origin.render2wcZ(bb.ext[2]) || wcPos.y > origin.render2wcZ(bb.ext[5]))
				continue;
			max = Math.max(max, origin.render2wcY(bb.ext[4]));
		}
		return max == Double.NEGATIVE_INFINITY ? 0f : (float) max;
	}
}
