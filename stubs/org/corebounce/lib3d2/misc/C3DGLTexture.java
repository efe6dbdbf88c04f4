// Stand-in for the 3D library's GL texture (org.corebounce.lib3d2.misc): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.misc;

import javax.media.opengl.GL4;

import org.corebounce.video.Frame;

/** Reference counted by its handles: disposing the last one deletes the (absent) GL names. */
public class C3DGLTexture {
	private final Frame frame;
	private int handles;
	private boolean disposed;

	public C3DGLTexture(Frame frame) {
		this.frame = frame;
	}

	public synchronized C3DGLTextureHandle newHandle() {
		handles++;
		return new C3DGLTextureHandle();
	}

	public boolean hasAlpha() {
		return frame != null && frame.hasAlpha();
	}

	public synchronized boolean isDisposed() {
		return disposed;
	}

	/** Releases the GL names once the last handle is disposed (no GL names exist outside the renderer). */
	protected void deleteGLNames(GL4 gl, int[] glHandles) {
	}

	synchronized void release(GL4 gl) {
		if (disposed)
			return;
		if (--handles <= 0) {
			disposed = true;
			deleteGLNames(gl, new int[0]);
		}
	}

	@Override
	public String toString() {
		return "C3DGLTexture[" + frame + ", handles=" + handles + (disposed ? ", disposed" : "") + "]";
	}

	public class C3DGLTextureHandle {
		private boolean released;

		public C3DGLTexture getNamedObject() {
			return C3DGLTexture.this;
		}

		public void dispose(GL4 gl) {
			if (!released) {
				released = true;
				release(gl);
			}
		}
	}
}
