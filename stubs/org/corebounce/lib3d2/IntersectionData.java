// Stand-in for the 3D view's picking data (org.corebounce.lib3d2): plain, lets the plug-in's code run.
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class IntersectionData {
	public final float[] frustumMat = new float[16];
	public final Vector3Df rayOrig = new Vector3Df();
	public final Vector3Df rayDir = new Vector3Df();

	public IntersectionData(C3DContext context, UIVector position, int stride) {
	}
}
