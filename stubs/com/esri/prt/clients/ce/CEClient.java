// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain, lets the plug-in's code run.
package com.esri.prt.clients.ce;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;

import javax.imageio.ImageIO;

import org.corebounce.video.Frame;
import org.eclipse.core.runtime.IProgressMonitor;

public final class CEClient {
	private CEClient() {
	}

	public static void flushAllCacheEntries() {
	}

	/** @return the image file at uri decoded with javax.imageio, null if it holds no image ImageIO reads */
	public static Frame readTexture(URI uri, IProgressMonitor monitor) throws IOException {
		BufferedImage image = ImageIO.read(uri.toURL());
		return image == null ? null : new Frame(image);
	}
}
