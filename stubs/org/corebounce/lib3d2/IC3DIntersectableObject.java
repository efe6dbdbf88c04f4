// Stand-in for the 3D library's picking contract (org.corebounce.lib3d2): plain, lets the plug-in's code run.
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

public interface IC3DIntersectableObject extends IC3DObject {
	boolean intersectsRay(Vector3Df origin, Vector3Df direction);

	enum IntersectionMode {
		INTERSECTS_OBJECT, CONTAINS_COMPONENTS, CONTAINS_OBJECT
	}

	enum IntersectionModeRay {
		COMPONENTS
	}

	class RayIntersectionResult {
		/** Distance along the ray (origin, direction) to the foot of the point on the ray's line. */
		public static float computeDistance(Vector3Df origin, Vector3Df direction, Vector3Df point) {
			float[] o = origin.c, d = direction.c, p = point.c;
			double dx = p[0] - o[0], dy = p[1] - o[1], dz = p[2] - o[2];
			double len = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
			if (len == 0)
				return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
			return (float) ((dx * d[0] + dy * d[1] + dz * d[2]) / len);
		}

		/** Hits are consumed by the renderer's picking, which is absent here. */
		public void add(IC3DIntersectableObject object, float distance, Vector3Df position, float weight) {
		}
	}
}
