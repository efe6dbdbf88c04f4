// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain, lets the plug-in's code run.
package com.esri.prt.clients.ce;

/** The runtime's map from rule/asset names to workspace files. */
public final class WSResolveMap {
	private WSResolveMap() {
	}

	public static void refresh() {
	}
}
