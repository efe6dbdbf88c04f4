// Stand-in for the 3D library's render units (org.corebounce.lib3d2.units): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.units;

public abstract class C3DAbstractContentUnit implements IC3DRenderContentUnit {
	public C3DAbstractContentUnit(C3DRenderCore core, String name, RenderContent content) {
	}
}
