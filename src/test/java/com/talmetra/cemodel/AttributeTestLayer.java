package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.math.Vector3Df;
import org.corebounce.util.UUIDGen;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/** The smallest layer with objects that carry attributes, as another plug-in would hand it in. */
@CEContainer
public class AttributeTestLayer extends CELayer {
	@CEMember
	List<Item> items = new ArrayList<>();

	public AttributeTestLayer(CEJournal journal) {
		super(journal);
	}

	public AttributeTestLayer(CEModel model, int count) {
		super(model, "Items");
		for (int i = 0; i < count; i++)
			items.add(new Item(model, this));
	}

	@Override
	protected void modifyNoUpdate(Collection<? extends ICELayerObject> add, Collection<? extends ICELayerObject> remove, boolean setParameters) {
	}

	@Override
	public Collection<? extends ICELayerObject> getLayerObjects(boolean visibleOnly) {
		return items;
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}

	@Override
	public Image getTypeImage(ITypeLabelProvider.ImageSize size) {
		return null;
	}

	@Override
	public void relocate(double dx, double dy, double dz) {
	}

	@CEContainer
	public static class Item extends AbstractDerivableSource implements IAttributeSourceProvider {
		@CEMember
		UUID uuid = UUIDGen.newUUID();

		public Item(CEJournal journal) {
			super(journal);
		}

		Item(CEModel model, CELayer layer) {
			super(model);
			setLayer(layer);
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
}
