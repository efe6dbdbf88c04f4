// Replacement for outside code (org.corebounce.math): 2D double vector, written from the plug-in's callers.
package org.corebounce.math;

public class Vector2D {
	public final double x;
	public final double y;

	public Vector2D(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
