// Replacement for outside code (org.corebounce.lib3d2.buffers): consistency check of a geometry's arrays, written from the plug-in's callers.
package org.corebounce.lib3d2.buffers;

public class GeometryContract {
	/** Positions are xyz triples, face vertex counts are not negative and every position index points at a position. */
	public static boolean check(IC3DGeometryContainer container) {
		float[][] vertexAttr = container.getVertexAttr();
		if (vertexAttr == null || vertexAttr.length == 0 || vertexAttr[0] == null || vertexAttr[0].length % 3 != 0)
			return false;
		int[][] faces = container.getFaces();
		if (faces != null && faces.length > 0 && faces[0] != null)
			for (int n : faces[0])
				if (n < 0)
					return false;
		int[][] indices = container.getIndices();
		if (indices != null && indices.length > 0 && indices[0] != null) {
			int vertexCount = vertexAttr[0].length / 3;
			for (int i : indices[0])
				if (i < 0 || i >= vertexCount)
					return false;
		}
		return true;
	}
}
