// Replacement for outside code (org.corebounce.lib3d2.buffers): a geometry's vertex attributes, indices, faces and materials as the plug-in reads them, written from the plug-in's callers.
package org.corebounce.lib3d2.buffers;

public abstract class C3DGeometryData<T> {
	public abstract float[][] getVertexAttr();

	public abstract int[][] getIndices();

	public abstract int[][] getFaces();

	public abstract T[] getMaterials();
}
