// Replacement for outside code (org.corebounce.lib3d2): 3D line segment value, written from the plug-in's callers.
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

public class Line3Df {
	private final Vector3Df v0;
	private final Vector3Df v1;

	public Line3Df(Vector3Df v0, Vector3Df v1) {
		this.v0 = v0;
		this.v1 = v1;
	}

	public Vector3Df getV0() {
		return v0;
	}

	public Vector3Df getV1() {
		return v1;
	}

	@Override
	public String toString() {
		return "Line3Df[" + v0 + " - " + v1 + "]";
	}
}
