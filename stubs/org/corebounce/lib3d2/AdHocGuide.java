// Stand-in for the 3D view's guide line (org.corebounce.lib3d2): plain, lets the plug-in's code run.
package org.corebounce.lib3d2;

import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;

public class AdHocGuide implements IC3DGeometryContainer {
	private final float[][] vertexAttr;
	private final C3DBufferGeometry mainLine;

	public AdHocGuide(Line3Df line) {
		float[] v0 = line.getV0().c, v1 = line.getV1().c;
		vertexAttr = new float[][] {{v0[0], v0[1], v0[2], v1[0], v1[1], v1[2]}};
		mainLine = new C3DBufferGeometry(this);
	}

	public C3DBufferGeometry getMainLine() {
		return mainLine;
	}

	@Override
	public float[][] getVertexAttr() {
		return vertexAttr;
	}

	@Override
	public int[][] getIndices() {
		return new int[][] {{0, 1}};
	}

	@Override
	public int[][] getFaces() {
		return new int[][] {{2}, {0}};
	}
}
