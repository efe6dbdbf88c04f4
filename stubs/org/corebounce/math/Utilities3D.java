// Replacement for outside code (org.corebounce.math): point transformation and vertex array compaction, written from the plug-in's callers.
package org.corebounce.math;

public final class Utilities3D {
	private Utilities3D() {
	}

	/**
	 * dst[0..2] = m * (src[offset..offset+2], 1), m a 4x4 matrix in column-major (OpenGL) order,
	 * divided by w when the matrix is projective.
	 */
	public static void applyMatrix(float[] m, float[] src, int offset, float[] dst) {
		float x = src[offset], y = src[offset + 1], z = src[offset + 2];
		float w = m[3] * x + m[7] * y + m[11] * z + m[15];
		if (w == 0)
			w = 1;
		float rx = m[0] * x + m[4] * y + m[8] * z + m[12];
		float ry = m[1] * x + m[5] * y + m[9] * z + m[13];
		float rz = m[2] * x + m[6] * y + m[10] * z + m[14];
		dst[0] = rx / w;
		dst[1] = ry / w;
		dst[2] = rz / w;
	}

	/**
	 * Removes the vertices (xyz triples) no index refers to and renumbers the indices in place.
	 * Returns the vertex array itself when every vertex is used.
	 */
	public static float[] cleanup(float[] vertices, int[] indices) {
		int count = vertices.length / 3;
		int[] remap = new int[count];
		for (int idx : indices)
			if (idx >= 0 && idx < count)
				remap[idx] = 1;
		int used = 0;
		for (int i = 0; i < count; i++)
			remap[i] = remap[i] != 0 ? used++ : -1;
		if (used == count)
			return vertices;
		float[] result = new float[used * 3];
		for (int i = 0; i < count; i++)
			if (remap[i] >= 0)
				System.arraycopy(vertices, i * 3, result, remap[i] * 3, 3);
		for (int i = 0; i < indices.length; i++)
			if (indices[i] >= 0 && indices[i] < count)
				indices[i] = remap[indices[i]];
		return result;
	}
}
