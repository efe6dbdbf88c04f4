package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/** The smallest layer type another plug-in would contribute through the ceLayer extension point. */
@CEContainer
public class TestLayer extends CELayer {
	private final List<ICELayerObject> objects = new ArrayList<>();

	public TestLayer() {
		super("Test Layer");
	}

	public TestLayer(CEJournal journal) {
		super(journal);
	}

	@Override
	protected void modifyNoUpdate(Collection<? extends ICELayerObject> add, Collection<? extends ICELayerObject> remove, boolean setParameters) {
		if (remove != null) objects.removeAll(remove);
		if (add != null) objects.addAll(add);
	}

	@Override
	public Collection<? extends ICELayerObject> getLayerObjects(boolean visibleOnly) {
		return objects;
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
