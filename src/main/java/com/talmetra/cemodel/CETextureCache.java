/*
 * Caches one GL texture per URI, reading it through CEClient on first request; newHandle then
 * hands out a new handle on the shared texture. Each cached texture drops its own map entry when
 * its GL names are deleted.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.CEClient;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.misc.C3DAssets;
import org.corebounce.lib3d2.misc.C3DGLTexture;
import org.corebounce.rcp.Log;
import org.corebounce.video.Frame;

public class CETextureCache {
	static final Log log = org.corebounce.lib3d2.Activator.getDefault().log;
	static Map<URI, C3DGLTexture> theCache = new HashMap<>();
	final static boolean DBG = false;

	public static C3DGLTexture.C3DGLTextureHandle newHandle(final URI uri) {
		if (uri == null) {
			return null;
		}
		C3DGLTexture res = theCache.get(uri);
		if (res == null) {
			try {
				Frame f = CEClient.readTexture(uri, null);
				if (f == null) {
					// A null frame gives a handle on the shared unknown-texture asset, which is
					// not cached, so the next call tries the read again.
					return C3DAssets.Frames.UNKNONW_TEXTURE.getGLTexture().newHandle();
				}
				res = new C3DGLTexture(f) {
					@Override
					protected void deleteGLNames(GL4 gl, int[] glHandles) {
						super.deleteGLNames(gl, glHandles);
						// Once the GPU names are freed, a later request for this URI reads the
						// file again.
						theCache.remove(uri);
					}
				};
				theCache.put(uri, res);
			} catch (Throwable th) {
				log.warning("Can not read texture file " + uri);
				// Unlike a null frame, any thrown failure gives null rather than a placeholder
				// handle.
				return null;
			}
		}
		return res.newHandle();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Texture cache contains:\n");
		for (Map.Entry<URI, C3DGLTexture> e : theCache.entrySet()) {
			sb.append(e.getKey()).append(" - ").append(e.getValue());
		}
		sb.append(theCache.entrySet().size() + " entries.");
		return sb.toString();
	}

	public static String getTextureName(C3DGLTexture texture) {
		for (Map.Entry<URI, C3DGLTexture> e : theCache.entrySet()) {
			// Compares by identity, so only the exact cached instance matches.
			if (e.getValue() == texture) {
				return e.getKey().toString();
			}
		}
		return null;
	}

	public static void remove(URI uri) {
		theCache.remove(uri);
	}

}
