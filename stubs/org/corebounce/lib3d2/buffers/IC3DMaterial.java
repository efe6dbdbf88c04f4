// Stand-in for the 3D library's GPU buffer model (org.corebounce.lib3d2.buffers): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.buffers;

import javax.media.opengl.GL4;

public interface IC3DMaterial {
	void dispose(GL4 gl);

	String getWSTexturePath();

	String getWSTexturePathShortened();

	boolean textureHasAlpha();
}
