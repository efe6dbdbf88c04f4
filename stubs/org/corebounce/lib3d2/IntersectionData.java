// Replacement for outside code (org.corebounce.lib3d2): pick frustum and ray of a pointer position in the 3D view, written from the plug-in's callers.
package org.corebounce.lib3d2;

import org.corebounce.math.Utilities3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class IntersectionData {
	/** Maps the stride x stride pixels around the position to the unit box [-1, 1]^3 (4x4, column-major). */
	public final float[] frustumMat = new float[16];
	/** The ray through the position, from the near to the far plane. */
	public final Vector3Df rayOrig = new Vector3Df();
	public final Vector3Df rayDir = new Vector3Df();

	public IntersectionData(C3DContext context, UIVector position, int stride) {
		float[] vp = context.getCamera().getViewProjection();
		int[] viewport = context.getCamera().getViewport();
		float x = 2 * position.x / viewport[2] - 1, y = 1 - 2 * position.y / viewport[3];
		float sx = viewport[2] / (float) stride, sy = viewport[3] / (float) stride;
		for (int c = 0; c < 16; c += 4) { // pick matrix (scales and moves device x, y) times vp
			frustumMat[c] = sx * (vp[c] - x * vp[c + 3]);
			frustumMat[c + 1] = sy * (vp[c + 1] - y * vp[c + 3]);
			frustumMat[c + 2] = vp[c + 2];
			frustumMat[c + 3] = vp[c + 3];
		}
		float[] inverse = invert(vp), far = new float[3];
		Utilities3D.applyMatrix(inverse, new float[] {x, y, -1}, 0, rayOrig.c);
		Utilities3D.applyMatrix(inverse, new float[] {x, y, 1}, 0, far);
		new Vector3Df(far).sub(rayOrig, rayDir);
	}

	/** Gauss-Jordan elimination with partial pivoting. */
	private static float[] invert(float[] m) {
		double[][] a = new double[4][8];
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++)
				a[r][c] = m[r * 4 + c];
			a[r][4 + r] = 1;
		}
		for (int p = 0; p < 4; p++) {
			int best = p;
			for (int r = p + 1; r < 4; r++)
				if (Math.abs(a[r][p]) > Math.abs(a[best][p]))
					best = r;
			double[] t = a[p];
			a[p] = a[best];
			a[best] = t;
			for (int r = 0; r < 4; r++)
				if (r != p)
					for (int c = 7; c >= p; c--)
						a[r][c] -= a[r][p] / a[p][p] * a[p][c];
		}
		float[] inverse = new float[16];
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				inverse[r * 4 + c] = (float) (a[r][4 + c] / a[r][r]);
		return inverse;
	}
}
