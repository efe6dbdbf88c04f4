// Replacement for outside code (org.corebounce.math): point/segment against axis-aligned box tests, written from the plug-in's callers.
package org.corebounce.math;

public final class OverlapUtilities {
	private OverlapUtilities() {
	}

	/** true if point p lies inside (or on) the box given by center and half sizes */
	public static boolean pointBox3D(float[] center, float[] halfSizes, float[] p) {
		for (int i = 0; i < 3; i++)
			if (Math.abs(p[i] - center[i]) > halfSizes[i])
				return false;
		return true;
	}

	/** true if the segment p0-p1 overlaps the box given by center and half sizes (slab test) */
	public static boolean lineBox3D(float[] center, float[] halfSizes, float[] p0, float[] p1) {
		double tMin = 0, tMax = 1;
		for (int i = 0; i < 3; i++) {
			double lo = center[i] - halfSizes[i], hi = center[i] + halfSizes[i];
			double d = p1[i] - p0[i];
			if (d == 0) {
				if (p0[i] < lo || p0[i] > hi)
					return false;
				continue;
			}
			double t0 = (lo - p0[i]) / d, t1 = (hi - p0[i]) / d;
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
