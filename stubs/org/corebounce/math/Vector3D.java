// Replacement for outside code (org.corebounce.math): immutable 3D double vector, written from the plug-in's callers.
package org.corebounce.math;

public class Vector3D {
	public final double x;
	public final double y;
	public final double z;

	public Vector3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3D add(Vector3D v) {
		return new Vector3D(x + v.x, y + v.y, z + v.z);
	}
}
