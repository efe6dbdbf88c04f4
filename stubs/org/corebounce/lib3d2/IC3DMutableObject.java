// Stand-in for the 3D library's object model (org.corebounce.lib3d2): plain, lets the plug-in's code run.
package org.corebounce.lib3d2;

import org.corebounce.math.Matrix4x4f;

public interface IC3DMutableObject extends IC3DObject {
	Matrix4x4f getBasisTransformation();

	/** Shifts the object by the given render coordinates delta. */
	void relocate(double dx, double dy, double dz);
}
