// Stand-in for the 3D library's GL utilities (org.corebounce.lib3d2): plain, lets the plug-in's code run.
package org.corebounce.lib3d2;

import org.corebounce.lib3d2.buffers.IC3DMaterial;

public class C3DUtilities {
	/** Releases the material's GL resources (no GL context outside the renderer). */
	public static void dispose(IC3DMaterial material) {
		if (material != null)
			material.dispose(null);
	}
}
