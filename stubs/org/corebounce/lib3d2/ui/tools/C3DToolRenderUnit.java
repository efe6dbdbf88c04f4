// Stand-in for the 3D view's tool overlay renderer (org.corebounce.lib3d2.ui.tools): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.ui.tools;

import org.corebounce.lib3d2.AdHocGuide;

public interface C3DToolRenderUnit {
	void updateAdHocGuidesUI(AdHocGuide[] guides);
}
