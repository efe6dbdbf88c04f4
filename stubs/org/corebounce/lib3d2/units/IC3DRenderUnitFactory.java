// Stand-in for the 3D library's render units (org.corebounce.lib3d2.units): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.units;

import org.corebounce.lib3d2.trans.IC3DOriginProvider;

public interface IC3DRenderUnitFactory {
	void insertRenderUnit(C3DRenderCore core, IC3DOriginProvider originProvider);
}
