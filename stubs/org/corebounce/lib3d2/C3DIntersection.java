// Replacement for outside code (org.corebounce.lib3d2): line / bounding box intersection test, written from the plug-in's callers.
package org.corebounce.lib3d2;

import org.corebounce.math.OverlapUtilities;
import org.corebounce.math.Vector3Df;

public class C3DIntersection {
	/** true if the line through origin along direction meets the box (slab test, the line extends both ways). */
	public static boolean intersectsRayBBox(C3DBoundingBox box, Vector3Df origin, Vector3Df direction) {
		if (!box.isValid())
			return false;
		double[] t = {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
		for (int i = 0; i < 3; i++)
			if (!OverlapUtilities.slab(box.ext[i], box.ext[i + 3], origin.c[i], direction.c[i], t))
				return false;
		return true;
	}
}
