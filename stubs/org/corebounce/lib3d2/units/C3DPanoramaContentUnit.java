// Stand-in for the 3D library's render units (org.corebounce.lib3d2.units): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.units;

import org.corebounce.lib3d2.C3DScene;
import org.corebounce.video.Frame;

public class C3DPanoramaContentUnit {
	public C3DPanoramaContentUnit(C3DScene scene) {
	}

	public void setEnvironmentFrame(Frame frame) {
	}

	public void setReflectionFrame(Frame frame) {
	}

	public void dispose() {
	}
}
