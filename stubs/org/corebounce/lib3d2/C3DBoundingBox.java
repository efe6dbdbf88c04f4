// Replacement for outside code (org.corebounce.lib3d2): axis-aligned bounding box (ext = min xyz, max xyz), written from the plug-in's callers.
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

public class C3DBoundingBox {
	/** minX, minY, minZ, maxX, maxY, maxZ */
	public final float[] ext = new float[6];

	public C3DBoundingBox() {
		reset();
	}

	/** Box around the points given as consecutive x, y, z triples. */
	public C3DBoundingBox(float[] points) {
		reset();
		add(points);
	}

	public C3DBoundingBox(C3DBoundingBox box) {
		reset();
		add(box);
	}

	public void reset() {
		ext[0] = ext[1] = ext[2] = Float.MAX_VALUE;
		ext[3] = ext[4] = ext[5] = -Float.MAX_VALUE;
	}

	public boolean isValid() {
		return ext[0] <= ext[3] && ext[1] <= ext[4] && ext[2] <= ext[5];
	}

	public void add(float x, float y, float z) {
		if (x < ext[0]) ext[0] = x;
		if (y < ext[1]) ext[1] = y;
		if (z < ext[2]) ext[2] = z;
		if (x > ext[3]) ext[3] = x;
		if (y > ext[4]) ext[4] = y;
		if (z > ext[5]) ext[5] = z;
	}

	/** Adds the points given as consecutive x, y, z triples. */
	public void add(float[] points) {
		if (points == null)
			return;
		for (int i = 0; i + 2 < points.length; i += 3)
			add(points[i], points[i + 1], points[i + 2]);
	}

	public void add(C3DBoundingBox box) {
		if (box == null || !box.isValid())
			return;
		add(box.ext[0], box.ext[1], box.ext[2]);
		add(box.ext[3], box.ext[4], box.ext[5]);
	}

	/** true if both boxes are valid and overlap (touching counts). */
	public boolean intersects(C3DBoundingBox box) {
		if (box == null || !isValid() || !box.isValid())
			return false;
		for (int i = 0; i < 3; i++)
			if (ext[i] > box.ext[i + 3] || box.ext[i] > ext[i + 3])
				return false;
		return true;
	}

	public Vector3Df getMin() {
		return isValid() ? new Vector3Df(ext[0], ext[1], ext[2]) : new Vector3Df();
	}

	public Vector3Df getMax() {
		return isValid() ? new Vector3Df(ext[3], ext[4], ext[5]) : new Vector3Df();
	}

	public Vector3Df getCenter() {
		if (!isValid())
			return new Vector3Df();
		return new Vector3Df(mid(0), mid(1), mid(2));
	}

	public Vector3Df getBottomCenter() {
		if (!isValid())
			return new Vector3Df();
		return new Vector3Df(mid(0), ext[1], mid(2));
	}

	private float mid(int axis) {
		return (float) (((double) ext[axis] + (double) ext[axis + 3]) * 0.5);
	}
}
