// Stand-in for the host application's scene editor and 3D view (com.talmetra.cityengine.editors): plain, lets the plug-in's code run.
package com.talmetra.cityengine.editors;

import com.esri.prt.clients.ce.NativeRender;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICEModelUI;

import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.state.C3DBookmarks;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.state.C3DLightState;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui.tools.C3DToolRenderUnit;

/** What the editor hands a scene: a 3D scene without renderer, and the view's bookmarks, cameras and light state. */
public class CEModelEditorUI implements ICEModelUI {
	private final C3DScene     scene     = new C3DScene();
	private final C3DBookmarks bookmarks = new C3DBookmarks(CEModelProvider.getDefault());
	private final C3DCameras   cameras   = new C3DCameras(CEModelProvider.getDefault());
	private final C3DLightState lightState = new C3DLightState(CEModelProvider.getDefault());
	private final AbstractToolDispatcher<Object> toolDispatcher = new AbstractToolDispatcher<Object>() {
		@Override
		public Object getSelectionTool() {
			return null;
		}

		@Override
		public C3DToolRenderUnit getRenderUnit() {
			return guides -> {
			};
		}
	};

	@Override
	public AbstractToolDispatcher<?> getToolDispatcher() {
		return toolDispatcher;
	}

	@Override
	public C3DScene getScene() {
		return scene;
	}

	@Override
	public C3DBookmarks getBookmarks() {
		return bookmarks;
	}

	@Override
	public C3DCameras getCameras() {
		return cameras;
	}

	@Override
	public C3DLightState getLightState() {
		return lightState;
	}

	@Override
	public NativeRender getNativeRender() {
		return null;
	}

	@Override
	public boolean isInteractiveUpdateInProgress() {
		return false;
	}

	@Override
	public void dispose() {
	}
}
