// Replacement for outside code (org.corebounce.lib3d2.buffers): holder of a geometry's vertex attributes, indices, faces and materials, written from the plug-in's callers.
package org.corebounce.lib3d2.buffers;

public class C3DGeometryData<T> {
	private final float[][] vertexAttr;
	private final int[][] indices;
	private final int[][] faces;
	private final T[] materials;

	public C3DGeometryData(float[][] vertexAttr, int[][] indices, int[][] faces, T[] materials) {
		this.vertexAttr = vertexAttr;
		this.indices = indices;
		this.faces = faces;
		this.materials = materials;
	}

	public float[][] getVertexAttr() {
		return vertexAttr;
	}

	public int[][] getIndices() {
		return indices;
	}

	public int[][] getFaces() {
		return faces;
	}

	public T[] getMaterials() {
		return materials;
	}
}
