// Replacement for outside code (org.corebounce.math): closest points of two 3D lines, written from the plug-in's callers.
package org.corebounce.math;

public final class IntersectionUtilities {
	private IntersectionUtilities() {
	}

	/** Closest points o0 + t0*d0 and p1 = o1 + t1*d1 of two lines. */
	public static final class LineLine3DResult {
		public final Vector3Df p1 = new Vector3Df();
		public float t0;
	}

	/** Closest points of line o0 + t*d0 and line o1 + t*d1; for parallel lines t0 is 0. */
	public static void lineLine3D(Vector3Df o0, Vector3Df d0, Vector3Df o1, Vector3Df d1, LineLine3DResult result) {
		double a = 0, b = 0, c = 0, d = 0, e = 0;
		for (int i = 0; i < 3; i++) {
			double w = o0.c[i] - o1.c[i];
			a += d0.c[i] * d0.c[i];
			b += d0.c[i] * d1.c[i];
			c += d1.c[i] * d1.c[i];
			d += d0.c[i] * w;
			e += d1.c[i] * w;
		}
		double den = a * c - b * b;
		double t0, t1;
		if (Math.abs(den) <= 1e-12 * a * c) {
			t0 = 0;
			t1 = c != 0 ? e / c : 0;
		} else {
			t0 = (b * e - c * d) / den;
			t1 = (a * e - b * d) / den;
		}
		result.t0 = (float) t0;
		for (int i = 0; i < 3; i++)
			result.p1.c[i] = (float) (o1.c[i] + t1 * d1.c[i]);
	}
}
