package com.talmetra.cemodel;

import java.util.UUID;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;

import org.corebounce.util.UUIDGen;
import org.eclipse.jface.resource.ImageDescriptor;

/** The smallest layer object a plug-in's layer would hold; its layer sets itself as the object's layer. */
@CEContainer
public class TestObject implements ICELayerObject {
	@CEMember
	private UUID uuid = UUIDGen.newUUID();
	@CEMember
	private String label;
	private final CEModel model;
	private CELayer layer;

	public TestObject(CEModel model, String label) {
		this.model = model;
		this.label = label;
	}

	public TestObject(CEJournal journal) {
		this.model = (CEModel) journal.getObject(CEModel.class);
	}

	@Override
	public CELayer getLayer() {
		return layer;
	}

	@Override
	public void setLayer(CELayer layer) {
		this.layer = layer;
	}

	@Override
	public UUID getUUID() {
		return uuid;
	}

	@Override
	public void resetUUID() {
		uuid = UUIDGen.newUUID();
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public CEModel getModel() {
		return model;
	}

	@Override
	public Object getContainer() {
		return layer;
	}

	@Override
	public int getSubObjId() {
		return -1;
	}

	@Override
	public Object[] getChildren(Object o) {
		return new Object[0];
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}

	@Override
	public String getLabel(Object o) {
		return label;
	}

	@Override
	public Object getParent(Object o) {
		return layer;
	}
}
