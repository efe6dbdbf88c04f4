// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain, lets the plug-in's code run.
package com.esri.prt.clients.ce;

public final class ThreadSafeDomain {
	private ThreadSafeDomain() {
	}

	/** @return the positions unchanged: without the runtime the polygon is taken as it is */
	public static float[] convexify(float[] positions) {
		return positions;
	}
}
