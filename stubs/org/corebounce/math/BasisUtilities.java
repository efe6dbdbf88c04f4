// Replacement for outside code (org.corebounce.math): orthonormal bases as matrices, written from the plug-in's callers.
package org.corebounce.math;

public final class BasisUtilities {
	/** Cartesian basis (identity); callers must not modify it. */
	public static final Matrix4x4f CARTESIAN_BASIS = Matrix4x4f.identity();

	private BasisUtilities() {
	}

	/**
	 * Right-handed orthonormal basis whose x axis is the (normalized) direction, y as close to
	 * the world up axis (y) as possible; the axes are the columns of the upper 3x3 part.
	 */
	public static Matrix4x4f createBasis(Vector3Df direction) {
		Vector3Df x = new Vector3Df(direction);
		x.normalize();
		if (x.lengthSquared() == 0)
			return Matrix4x4f.identity();
		// helper "up": world y, or world z if direction is (nearly) vertical
		float[] up = Math.abs(x.c[1]) > 0.999f ? new float[] {0, 0, 1} : new float[] {0, 1, 0};
		Vector3Df z = cross(x.c, up);
		z.normalize();
		Vector3Df y = cross(z.c, x.c);
		Matrix4x4f r = Matrix4x4f.identity();
		for (int i = 0; i < 3; i++) {
			r.m[i][0] = x.c[i];
			r.m[i][1] = y.c[i];
			r.m[i][2] = z.c[i];
		}
		return r;
	}

	private static Vector3Df cross(float[] a, float[] b) {
		return new Vector3Df(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]);
	}
}
