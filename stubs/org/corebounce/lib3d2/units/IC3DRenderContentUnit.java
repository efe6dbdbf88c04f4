// Stand-in for the 3D library's render units (org.corebounce.lib3d2.units): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.units;

public interface IC3DRenderContentUnit {
	enum RenderContent {
		EMPTY
	}
}
