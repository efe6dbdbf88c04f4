/*
 * A journal container with a UUID and a fixed array of derived shapes, for tests that need an
 * object with attributes. setDerivables and relocate do nothing, so the derivables given to the
 * constructor stay as they are, and the object counts as disposed once it has no model.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;

import java.util.UUID;

import org.corebounce.math.Vector3Df;
import org.corebounce.util.UUIDGen;

/** The smallest object with attributes, as the layers of other plug-ins hold them, with the shapes the runtime derived from it. */
@CEContainer
public class AttributeTestObject extends AbstractDerivableSource implements IAttributeSourceProvider {
	@CEMember
	UUID uuid = UUIDGen.newUUID();
	private IDerivable[] derivables = new IDerivable[0];

	/**
	 * Leaves the derivables empty.
	 */
	public AttributeTestObject(CEJournal journal) {
		super(journal);
	}

	/**
	 * As a varargs constructor, new AttributeTestObject(model) gets an empty derivables array.
	 */
	AttributeTestObject(CEModel model, IDerivable... derivables) {
		super(model);
		this.derivables = derivables;
	}

	@Override
	public UUID getUUID() {
		return uuid;
	}

	@Override
	public void resetUUID() {
		// Gives a new UUID; the old one is not kept.
		uuid = UUIDGen.newUUID();
	}

	@Override
	public boolean isDisposed() {
		return getModel() == null;
	}

	@Override
	public IDerivable[] getDerivables(boolean deferred) {
		// deferred is ignored: both cases return the array given to the constructor.
		return derivables;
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
