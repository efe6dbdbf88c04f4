// Stand-in for the 3D view's local edit state (org.corebounce.lib3d2.ui): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.ui;

public interface ILocalEdits {
	void resetStepup();
}
