// Stand-in for the 3D library's GPU buffer model (org.corebounce.lib3d2.buffers): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.buffers;

public interface IC3DGeometryContainer {
	/** [0]: positions as xyz triples, [1]: texture coordinates (optional) */
	float[][] getVertexAttr();

	/** [0]: position indices, [1]: texture coordinate indices (optional) */
	int[][] getIndices();

	/** [0]: vertex count per face, [1]: first face of each material, [2]: hole counts (optional) */
	int[][] getFaces();
}
