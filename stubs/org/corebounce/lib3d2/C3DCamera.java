// Stand-in for the 3D view camera (org.corebounce.lib3d2): plain, lets the plug-in's code run.
package org.corebounce.lib3d2;

public class C3DCamera {
	private boolean lighted = true;

	public void setLighted(boolean lighted) {
		this.lighted = lighted;
	}

	public boolean isLighted() {
		return lighted;
	}
}
