package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.corebounce.math.Vector3Df;
import org.corebounce.util.UUIDGen;

/** The smallest object with attributes, as the layers of other plug-ins hold them. */
@CEContainer
public class AttributeTestObject extends AbstractDerivableSource implements IAttributeSourceProvider {
	@CEMember
	UUID uuid = UUIDGen.newUUID();

	public AttributeTestObject(CEJournal journal) {
		super(journal);
	}

	AttributeTestObject(CEModel model) {
		super(model);
	}

	/** <code>count</code> new objects in a new layer of the scene. */
	static List<AttributeTestObject> inNewLayer(CEModel model, int count) {
		List<AttributeTestObject> objects = new ArrayList<>();
		for (int i = 0; i < count; i++)
			objects.add(new AttributeTestObject(model));
		TestLayer layer = new TestLayer();
		layer.modify(objects, null, false);
		model.addLayer(layer);
		return objects;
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
	public boolean isDisposed() {
		return getModel() == null;
	}

	@Override
	public IDerivable[] getDerivables(boolean deferred) {
		return new IDerivable[0];
	}

	@Override
	public void setDerivables(IDerivable[] derivables) {
	}

	@Override
	public void relocate(double dx, double dy, double dz) {
	}

	@Override
	public Vector3Df getSamplingPosXZ() {
		return null;
	}
}
