/*
 * Keeps its objects in a plain list marked as a journal member, so the list is what gets saved and
 * loaded. Changes remove before adding, so an object in both collections stays in the layer, and
 * each added object is pointed back at this layer. Disconnecting hands out the live list and
 * starts an empty one, and reconnecting adopts the given list as is.
 */
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/** The smallest layer type another plug-in would contribute through the ceLayer extension point. */
@CEContainer
public class TestLayer extends CELayer {
	@CEMember
	private List<ICELayerObject> objects = new ArrayList<>();

	public TestLayer() {
		super("Test Layer");
	}

	/**
	 * Used when a layer is created from a journal, so no label is set here.
	 */
	public TestLayer(CEJournal journal) {
		super(journal);
	}

	@Override
	protected void modifyNoUpdate(Collection<? extends ICELayerObject> add, Collection<? extends ICELayerObject> remove, boolean setParameters) {
		if (remove != null) objects.removeAll(remove);
		if (add != null) objects.addAll(add);
		if (add != null) add.forEach(o -> o.setLayer(this));
	}

	@Override
	public Collection<? extends ICELayerObject> getLayerObjects(boolean visibleOnly) {
		// The visibleOnly flag is ignored and the live list is returned.
		return objects;
	}

	@Override
	public List<? extends ICELayerObject> disconnectLayerObjects() {
		List<ICELayerObject> old = objects;
		objects = new ArrayList<>();
		return old;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void reconnectLayerObjects(List<? extends ICELayerObject> layerObjects) {
		objects = (List<ICELayerObject>) layerObjects;
	}

	@Override
	public Image getTypeImage(ImageSize size) {
		return null;
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}

	@Override
	public void relocate(double deltaX, double deltaY, double deltaZ) {
	}
}
