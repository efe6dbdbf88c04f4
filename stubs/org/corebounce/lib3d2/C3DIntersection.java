// Replacement for outside code (org.corebounce.lib3d2): line / bounding box intersection test, written from the plug-in's callers.
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

public class C3DIntersection {
	/**
	 * true if the line through origin along direction meets the box (slab test, the line extends both ways).
	 */
	public static boolean intersectsRayBBox(C3DBoundingBox box, Vector3Df origin, Vector3Df direction) {
		if (box == null || !box.isValid())
			return false;
		double tMin = Double.NEGATIVE_INFINITY;
		double tMax = Double.POSITIVE_INFINITY;
		for (int i = 0; i < 3; i++) {
			double o = origin.c[i];
			double d = direction.c[i];
			double lo = box.ext[i];
			double hi = box.ext[i + 3];
			if (d == 0) {
				if (o < lo || o > hi)
					return false;
				continue;
			}
			double t0 = (lo - o) / d;
			double t1 = (hi - o) / d;
			if (t0 > t1) {
				double t = t0;
				t0 = t1;
				t1 = t;
			}
			tMin = Math.max(tMin, t0);
			tMax = Math.min(tMax, t1);
			if (tMin > tMax)
				return false;
		}
		return true;
	}
}
