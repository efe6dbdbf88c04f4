// Stand-in for the 3D library's object model (org.corebounce.lib3d2): plain, lets the plug-in's code run.
package org.corebounce.lib3d2;

import java.util.Collection;

import org.corebounce.lib3d2.trans.C3DOrigin;

public interface IC3DGraphNode {
	void copyVertices(float[] out, int offset);

	void copyVertices(double[] out, int offset, C3DOrigin<?> origin);

	void updateVertices(float[] vertices, int offset);

	boolean getIntersection(C3DIntersectionRaster raster, IC3DIntersectableObject.IntersectionMode mode, Collection<IC3DIntersectableObject> result);
}
