// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain, lets the plug-in's code run.
package com.esri.prt.clients.ce;

public final class CEClientOcclusion {
	private CEClientOcclusion() {
	}

	public static void processDisposedOcclusionHandles() {
	}
}
