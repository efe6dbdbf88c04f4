// Replacement for outside code (org.corebounce.math): 4x4 float matrix (m[row][column]), written from the plug-in's callers.
package org.corebounce.math;

public class Matrix4x4f {
	final float[][] m = new float[4][4];

	public Matrix4x4f() {
	}

	public Matrix4x4f(float[][] values) {
		for (int i = 0; i < 4; i++)
			System.arraycopy(values[i], 0, m[i], 0, 4);
	}

	public static Matrix4x4f identity() {
		Matrix4x4f r = new Matrix4x4f();
		for (int i = 0; i < 4; i++)
			r.m[i][i] = 1;
		return r;
	}

	public void toArray(float[][] dst) {
		for (int i = 0; i < 4; i++)
			System.arraycopy(m[i], 0, dst[i], 0, 4);
	}
}
