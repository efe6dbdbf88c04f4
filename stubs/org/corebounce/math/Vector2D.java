// Replacement for outside code (org.corebounce.math): 2D double vector (the plug-in only hands one to the terrain height query), written from the plug-in's callers.
package org.corebounce.math;

public class Vector2D {
	public Vector2D(double x, double y) {
	}
}
