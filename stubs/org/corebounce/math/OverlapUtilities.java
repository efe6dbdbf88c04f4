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
		double[] t = {0, 1};
		for (int i = 0; i < 3; i++)
			if (!slab(center[i] - halfSizes[i], center[i] + halfSizes[i], p0[i], p1[i] - p0[i], t))
				return false;
		return true;
	}

	/** Slab test on one axis: narrows t (from, to) to where o + t*d lies in lo..hi; false if nothing is left. */
	public static boolean slab(double lo, double hi, double o, double d, double[] t) {
		if (d == 0)
			return !(o < lo || o > hi);
		double t0 = (lo - o) / d, t1 = (hi - o) / d;
		t[0] = Math.max(t[0], Math.min(t0, t1));
		t[1] = Math.min(t[1], Math.max(t0, t1));
		return t[0] <= t[1];
	}
}
