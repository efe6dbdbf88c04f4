// Stand-in for the 3D library's built-in assets (org.corebounce.lib3d2.misc): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.misc;

import org.corebounce.video.Frame;

public class C3DAssets {
	public enum Frames {
		UNKNONW_TEXTURE;

		private C3DGLTexture texture;
		private Frame frame;

		/** The built-in images are not shipped here: a blank frame stands for each. */
		public synchronized Frame getFrame() {
			if (frame == null)
				frame = new Frame(1, 1);
			return frame;
		}

		public synchronized C3DGLTexture getGLTexture() {
			if (texture == null || texture.isDisposed())
				texture = new C3DGLTexture(getFrame());
			return texture;
		}
	}
}
