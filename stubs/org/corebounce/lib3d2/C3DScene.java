// Stand-in for the 3D scene graph (org.corebounce.lib3d2): plain, lets the plug-in's code run.
package org.corebounce.lib3d2;

import java.util.Collections;

import org.corebounce.lib3d2.units.C3DPanoramaContentUnit;

public class C3DScene {
	public Iterable<IC3DRenderHost> getAttachedRenderHosts() {
		return Collections.emptyList();
	}

	public void insert(C3DPanoramaContentUnit unit) {
	}

	public void remove(C3DPanoramaContentUnit unit) {
	}

	public boolean isDisposed() {
		return false;
	}
}
