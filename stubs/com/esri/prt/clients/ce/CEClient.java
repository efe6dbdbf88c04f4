// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain, lets the plug-in's code run.
package com.esri.prt.clients.ce;

import java.net.URI;

import org.corebounce.video.Frame;
import org.eclipse.core.runtime.IProgressMonitor;

public final class CEClient {
	private CEClient() {
	}

	public static void flushAllCacheEntries() {
	}

	/** @return null: without the runtime no texture can be decoded */
	public static Frame readTexture(URI uri, IProgressMonitor monitor) {
		return null;
	}
}
