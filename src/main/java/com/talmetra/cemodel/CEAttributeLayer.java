/*
 * Abstract base for attribute layers that hold no layer objects of their own. It supplies the
 * map-layer icons and, while journal operations are replayed, passes a set "attributes" value to
 * setFunctionAttribute. Subclasses must build derivables and report a bounding box.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.ceexport.IExportable;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CEOperation;
import com.talmetra.cejournal.ILegacyHandler;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.swt.ImageRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public abstract class CEAttributeLayer<T extends CEAttribute> extends CELayer implements ICEMergeableLayer, ILegacyHandler, IExportable {

	public static final Class<CEAttributeLayer> TYPE = CEAttributeLayer.class;

    public static final String F_ELEVATION = "elevation";
    public static final String F_MAP01 = "map_01";
    public static final String F_DELTA = "elevationDelta";
    public static final String F_ELEVATIONOFFSET = "elevationOffset";
    public static final String F_MINHEIGHT = "minHeight";
    public static final String F_MAXHEIGHT = "maxHeight";

	public CEAttributeLayer(CEJournal journal) {
		super(journal);
	}

	public CEAttributeLayer() {
		// A layer built without a journal is named with the localized ATTRIBUTES text.
		super(I18N.ATTRIBUTES.value());
	}

    @Override
    public final Collection<ICELayerObject> getLayerObjects(boolean recursive) {
        return Collections.emptyList();
    }

	@Override
	protected void modifyNoUpdate(Collection<? extends ICELayerObject> removed, Collection<? extends ICELayerObject> added, boolean notify) {
		//layers don't add/remove objects
	}

	public Image getTypeImage(ITypeLabelProvider.ImageSize size) {
		// SMALL_16x16 selects the scene-editor icon, and every other size gets the inspector icon.
		return ImageRegistry.getPluginImage(Activator.ID, size == ITypeLabelProvider.ImageSize.SMALL_16x16 ? "/icons/layers/CE-sceneEditor-mapLayer.svg" : "/icons/layers/CE-inspector-mapLayer.svg");
	}

	public ImageDescriptor getImageDescriptor(Object element) {
		// The element is ignored, so the same scene-editor icon is returned for any input.
		return ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/layers/CE-sceneEditor-mapLayer.svg");
	}

	public void handle(CEOperation operation, CEJournal journal, int index, Object args) {
		// Only a SetMember operation whose member name at index is "attributes" is handled, and
		// all other operations are skipped. The args are cast unchecked to a list whose first
		// element must be a CEAttribute, and any other shape throws ClassCastException.
		if (operation instanceof CEOperation.SetMember && "attributes".equals(journal.getString(index))) {
			setFunctionAttribute((CEAttribute) ((List<Object>) args).get(0));
		}
	}

	public abstract IDerivable createDerivable(String rulefilename, int seed, int index) throws IOException;

	public boolean isTerrainLayer() {
		// This defaults to false, and a subclass overrides it to mark itself as a terrain layer.
		return false;
	}

	public abstract C3DBoundingBox getBoundingBox() ;
}
