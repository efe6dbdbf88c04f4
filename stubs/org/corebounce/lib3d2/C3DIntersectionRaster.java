// Stand-in for the screen-space selection raster (org.corebounce.lib3d2): plain, lets the plug-in's code run.
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

public class C3DIntersectionRaster {
	public boolean containsVertex(Vector3Df vertex) {
		return false;
	}

	public boolean containsEdgeWithEndPoints(Vector3Df v0, Vector3Df v1) {
		return false;
	}
}
