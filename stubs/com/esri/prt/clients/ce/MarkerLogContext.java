// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain, lets the plug-in's code run.
package com.esri.prt.clients.ce;

import org.eclipse.core.resources.IResource;

/** Problem markers that the runtime's log attaches to resources. */
public final class MarkerLogContext {
	private MarkerLogContext() {
	}

	public static void clearMarkers(IResource resource) {
	}
}
