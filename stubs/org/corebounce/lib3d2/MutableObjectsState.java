// Replacement for outside code (org.corebounce.lib3d2): the objects bound to a 3D edit, their centroid and relocation, written from the plug-in's callers.
package org.corebounce.lib3d2;

import java.util.Collection;
import java.util.Set;

import org.corebounce.math.Vector3Df;

public class MutableObjectsState {
	private final IC3DMutableObject[] boundObjects;
	private final Vector3Df fallbackOrigin;

	public MutableObjectsState(Collection<? extends IC3DMutableObject> objects, Vector3Df fallbackOrigin) {
		this.boundObjects = objects.toArray(new IC3DMutableObject[objects.size()]);
		this.fallbackOrigin = fallbackOrigin;
	}

	public static void relocateMutables(Set<IC3DMutableObject> mutables, double dx, double dy, double dz) {
		for (IC3DMutableObject m : mutables)
			m.relocate(dx, dy, dz);
	}

	public IC3DMutableObject[] getBoundObjects() {
		return boundObjects;
	}

	public Vector3Df getFallbackOrigin() {
		return fallbackOrigin;
	}

	/** Mean of the bound objects' bounding box centres (fallback origin if none has a box). */
	public Vector3Df getCentroid() {
		double x = 0, y = 0, z = 0;
		int n = 0;
		for (IC3DMutableObject o : boundObjects) {
			C3DBoundingBox bb = o.getBoundingBox();
			if (bb == null || !bb.isValid())
				continue;
			Vector3Df c = bb.getCenter();
			x += c.c[0];
			y += c.c[1];
			z += c.c[2];
			n++;
		}
		if (n == 0)
			return fallbackOrigin;
		return new Vector3Df((float) (x / n), (float) (y / n), (float) (z / n));
	}

	public Vector3Df getCentroid(IC3DMutableObject object) {
		C3DBoundingBox bb = object.getBoundingBox();
		return bb == null || !bb.isValid() ? getCentroid() : bb.getCenter();
	}
}
