/*
 * Gives access to the 3D view's scene, cameras, bookmarks, lighting, native renderer and tool
 * dispatcher. It also acts as a selector provider and can be disposed.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.NativeRender;

import org.corebounce.collections.IObjectID;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.state.C3DBookmarks;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.state.C3DLightState;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui.tools.ISelectorProvider;
import org.eclipse.ui.services.IDisposable;

public interface ICEModelUI extends ISelectorProvider, IDisposable
{

	public AbstractToolDispatcher<?> getToolDispatcher();

	public C3DScene getScene();

	public C3DBookmarks getBookmarks();

	public C3DCameras getCameras();

	public C3DLightState getLightState();

	public NativeRender getNativeRender();

	/**
	 * @return True if currently dragging the view
	 */
	public boolean isInteractiveUpdateInProgress();

	/**
	 * Manages one layer's content inside a C3DScene and carries an object ID from IObjectID. Both
	 * refresh and dispose take the scene to act on.
	 */
	public interface IScene3DLayerManager extends IObjectID
	{
		void dispose(C3DScene scene);

		void refresh(C3DScene scene);
	}
}
