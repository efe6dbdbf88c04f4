/*
 * Base for importers that add layers to a CEModel: each subclass names its file extensions and
 * implements importLayers, and the static helpers handle scene placement. setCS adopts a
 * coordinate system only while the scene has none, computeSceneOffset finds a point on visible
 * terrain under the model's center, computeNewModelBBox predicts the bounds after adding data at
 * an offset, and adjustOrigin shifts the model origin for a layer box. The WOBBLE texts and
 * warnForImportFailure report placement and import problems to the user and the log.
 */
package com.talmetra.cemodel;

import com.talmetra.coords.CoordSys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DTerrain;
import org.corebounce.math.Vector2D;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.Log;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

public abstract class CEAbstractLayerImporter
{
	private final static Log LOG = Activator.getDefault().log;

	private String typeLabel;

	private ImageDescriptor image;

	/**
	 * Localized texts read once when the class loads.
	 */
	public static final String WOBBLE_MSG = I18N.THE_MODEL_S_ORIGINAL_POSITION_IS_LOCATED_TOO_FAR_FROM_THE_CURRENT_SCENE_S_CONTENTS_TO_IMPORT_THE_FILE_DRAG_AND_DROP_IT_FROM_THE_NAVIGATOR_DIRECTLY_INTO_THE_VIEWPORT_THE_MODEL_WILL_THEN_BE_PLACED_AT_THE_CURSOR_LOCATION.value();
	public static final String WOBBLE_MSG_GEOREF = I18N.THE_DATA_IS_LOCATED_TOO_FAR_FROM_THE_CURRENT_SCENE_S_CONTENTS_EITHER_EDIT_THE_GEO_LOCATION_OF_THE_DATA_CHOOSE_AN_ADEQUATE_PROJECTION_OR_IMPORT_IT_INTO_A_NEW_EMPTY_CITYENGINE_SCENE.value();
	public static final String WOBBLE_MSG_SCENE_TOO_LARGE = I18N.THE_DATA_EXTENT_IS_TOO_LARGE_REDUCE_THE_EXTENT_OF_THE_DATA.value();
	public static final String WOBBLE_RECENTERED = I18N.THE_DATA_WAS_LOCATED_TOO_FAR_AND_HAS_BEEN_CENTERED_INTO_THE_SCENE.value();

	public CEAbstractLayerImporter(String type)
	{
		this.typeLabel = type;
	}

	public final String getTypeLabel()
	{
		return typeLabel;
	}

	public final void setImage(ImageDescriptor image)
	{
		this.image = image;
	}
	public final ImageDescriptor getImage()
	{
		return image;
	}

	public abstract List<? extends ICEModelProvider> importLayers(CEModel model, IImportParams params, IProgressMonitor monitor) throws Exception;

	public abstract String[] getExtensions();

	/**
	 * The first coordinate system wins: an existing scene system is never replaced, and null is
	 * ignored.
	 */
	public static void setCS(CEModel model, CoordSys cs)
	{
		if (!model.hasSceneCS() && cs != null)
			model.setSceneCS(cs);
	}

	public static void adjustOrigin(CEModel model, C3DBoundingBox layer3DBBox)
	{
		if (layer3DBBox != null)
			model.getOrigin().adjustOrigin(layer3DBBox, true);
	}

	/**
	 * Builds a new box from the model's bounding box and adds both corners of bbox, shifted by
	 * sceneOffset and converted from world to render coordinates. A null or invalid bbox gives
	 * null.
	 */
	public static C3DBoundingBox computeNewModelBBox(CEModel model, Vector3D sceneOffset, C3DBoundingBox bbox)
	{
		if (bbox == null || !bbox.isValid())
			return null;
		C3DBoundingBox compbb = new C3DBoundingBox(model.getBoundingBox());
		Vector3D min = sceneOffset.add(bbox.getMin().toVector3D());
		Vector3D max = sceneOffset.add(bbox.getMax().toVector3D());
		compbb.add(model.getOrigin().wc2render(min));
		compbb.add(model.getOrigin().wc2render(max));
		return compbb;
	}

	/**
	 * Starts at the bottom center of the current model's bounding box. If any visible terrain
	 * layer exists, the height is replaced by the value calculateMaxTerrainHeightAt returns for
	 * that point's world x and z; the point is then returned in world coordinates.
	 */
	public static Vector3D computeSceneOffset()
	{
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		Vector3Df pos = model.getBoundingBox().getBottomCenter();
		Collection<IC3DObject> all = new ArrayList<IC3DObject>();

		Collection<CELayer> layers = model.getLayers();
		for (CELayer layer : layers)
		{
			if (layer instanceof IC3DTerrain && layer.isVisible())
				all.add((IC3DObject) layer);
		}
		if (!all.isEmpty())
		{
			Vector2D vec2D = new Vector2D(model.getOrigin().render2wcX(pos.x()), model.getOrigin().render2wcZ(pos.z()));
			float wcRes = C3DContext.calculateMaxTerrainHeightAt(all, model.getOrigin(), vec2D, 20000, 2);
			// Writes the Y component in place, converted back from world to render space.
			pos.c[1] = model.getOrigin().wc2renderY(wcRes);
		}

		return model.getOrigin().render2wc(pos);
	}

	/**
	 * Shows a modal warning on the active shell, then logs the same message.
	 */
	public static void warnForImportFailure(String message)
	{
		MessageDialog.open(MessageDialog.WARNING, WorkbenchUtilities.getActiveShell(true),
				I18N.IMPORT_FAILED.value(), message, SWT.NONE);
		LOG.warning(message);
	}

}
