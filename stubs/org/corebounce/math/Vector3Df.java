// Replacement for outside code (org.corebounce.math): mutable 3D float vector (components in c), written from the plug-in's callers.
package org.corebounce.math;

public class Vector3Df {
	public static final Vector3Df ZERO = new Vector3Df(0, 0, 0);
	public static final Vector3Df ONE = new Vector3Df(1, 1, 1);

	public final float[] c = new float[3];

	public Vector3Df() {
	}

	public Vector3Df(float x, float y, float z) {
		set(x, y, z);
	}

	public Vector3Df(float[] v) {
		set(v);
	}

	public Vector3Df(Vector3Df v) {
		set(v);
	}

	public float x() {
		return c[0];
	}

	public float z() {
		return c[2];
	}

	public void set(float x, float y, float z) {
		c[0] = x;
		c[1] = y;
		c[2] = z;
	}

	public void set(float[] v) {
		set(v[0], v[1], v[2]);
	}

	public void set(Vector3Df v) {
		set(v.c);
	}

	/** result = this + v; returns result */
	public Vector3Df add(Vector3Df v, Vector3Df result) {
		result.set(c[0] + v.c[0], c[1] + v.c[1], c[2] + v.c[2]);
		return result;
	}

	/** returns a new vector this - v */
	public Vector3Df sub(Vector3Df v) {
		return sub(v, new Vector3Df());
	}

	/** result = this - v; returns result */
	public Vector3Df sub(Vector3Df v, Vector3Df result) {
		result.set(c[0] - v.c[0], c[1] - v.c[1], c[2] - v.c[2]);
		return result;
	}

	/** result = this * s; returns result */
	public Vector3Df mul(float s, Vector3Df result) {
		result.set(c[0] * s, c[1] * s, c[2] * s);
		return result;
	}

	public Vector3Df mulEq(float s) {
		return mul(s, this);
	}

	/** result = -this; returns result */
	public Vector3Df negate(Vector3Df result) {
		return mul(-1f, result);
	}

	public float lengthSquared() {
		return c[0] * c[0] + c[1] * c[1] + c[2] * c[2];
	}

	public float length() {
		return (float) Math.sqrt(lengthSquared());
	}

	/** length in the plane of the x axis and the given axis (e.g. 2: horizontal x/z plane) */
	public float length2d(int axis) {
		return (float) Math.sqrt(c[0] * c[0] + c[axis] * c[axis]);
	}

	public void normalize() {
		float len = length();
		if (len != 0)
			mulEq(1f / len);
	}

	/** angle between this and v in radians (0..PI) */
	public float angle(Vector3Df v) {
		double lens = Math.sqrt((double) lengthSquared() * v.lengthSquared());
		if (lens == 0)
			return 0;
		double cos = (c[0] * v.c[0] + c[1] * v.c[1] + c[2] * v.c[2]) / lens;
		return (float) Math.acos(Math.max(-1, Math.min(1, cos)));
	}

	public void toArray(float[] dst, int offset) {
		System.arraycopy(c, 0, dst, offset, 3);
	}

	public Vector3D toVector3D() {
		return new Vector3D(c[0], c[1], c[2]);
	}

	@Override
	public String toString() {
		return "(" + c[0] + ", " + c[1] + ", " + c[2] + ")";
	}
}
