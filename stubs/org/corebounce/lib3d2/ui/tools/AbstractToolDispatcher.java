// Stand-in for the 3D view's tool dispatcher (org.corebounce.lib3d2.ui.tools): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.ui.tools;

public abstract class AbstractToolDispatcher<T> {
	public abstract T getSelectionTool();

	public abstract C3DToolRenderUnit getRenderUnit();

	public void setTool(T tool) {
	}
}
