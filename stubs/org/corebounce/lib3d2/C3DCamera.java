// Stand-in for the 3D view camera (org.corebounce.lib3d2): plain, lets the plug-in's code run.
package org.corebounce.lib3d2;

public class C3DCamera {
	private float[] viewProjection = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
	private int[] viewport = {0, 0, 1, 1};

	public void setLighted(boolean lighted) {
	}

	/** What the view shows: world to clip coordinates (4x4, column-major as in OpenGL) on a view of width x height pixels. */
	public void setView(float[] viewProjection, int width, int height) {
		this.viewProjection = viewProjection.clone();
		this.viewport = new int[] {0, 0, width, height};
	}

	float[] getViewProjection() {
		return viewProjection;
	}

	int[] getViewport() {
		return viewport;
	}
}
