package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.example.HostExample;

import java.util.List;
import java.util.UUID;

import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.util.UUIDGen;
import org.eclipse.swt.graphics.Rectangle;
import org.junit.jupiter.api.Test;

class VariantsTest {
	/** The smallest layer object another plug-in hands in, with the shapes the runtime derived from it. */
	static class Item extends AbstractDerivableSource {
		private final UUID uuid = UUIDGen.newUUID();
		private final IDerivable[] derivables;

		Item(CEModel model, IDerivable... derivables) {
			super(model);
			this.derivables = derivables;
		}

		public UUID getUUID() {
			return uuid;
		}

		public void resetUUID() {
		}

		public IDerivable[] getDerivables(boolean deferred) {
			return derivables;
		}

		public void setDerivables(IDerivable[] derivables) {
		}

		public void relocate(double dx, double dy, double dz) {
		}

		public boolean isDisposed() {
			return false;
		}
	}

	/** A layer of the given objects added to the scene. */
	static TestLayer layer(CEModel model, ICELayerObject... objects) {
		TestLayer layer = new TestLayer();
		layer.modify(List.of(objects), null, false);
		model.addLayer(layer);
		return layer;
	}

	@Test
	void activeVariantHidesTheObjectsOfAnother() {
		CEModel model = HostExample.newScene("Variants");
		CEModelProvider.getDefault().setCurrentModel(model);
		CEVariants variants = model.getVariants();
		CEVariant a = variants.addNewVariant("A", "A");
		CEVariant b = variants.addNewVariant("B", "B");
		assertEquals(List.of("Default Objects", "A", "B"), variants.getNamesWithDefault());
		assertEquals(1, a.getVariantBit());
		assertEquals(2, b.getVariantBit());

		Item inDefault = new Item(model), inB = new Item(model);
		layer(model, inDefault);
		CELayerGroup group = new CELayerGroup(model, "Group B");
		CEModel.getCEModelTreeAdapter(model).addElementAt(null, group);
		CEModel.getCEModelTreeAdapter(model).addElementAt(group, layer(model, inB));
		group.setVariant(b.getExclusiveValue());
		model.getSelectionProvider().setSelection(new LeadStructuredSelection(List.of(inDefault, inB), inB));
		variants.setActiveVariant(a);
		assertSame(a, variants.getActiveVariant());
		assertFalse(variants.isVisible(inB));
		assertTrue(variants.isVisible(inB, b));
		assertTrue(variants.isVisible(inDefault));
		assertEquals(List.of(inDefault), model.getSelectionProvider().getSelection().toList());
		assertNull(model.getSelectionProvider().getSelection().getLeadElement());
		variants.setDefaultObjectsVisible(false);
		assertFalse(variants.isVisible(inDefault));
		assertTrue(variants.isVisible(inB, b));

		// ids: a taken id is reported and numbered, as the proposal is
		assertFalse(variants.isIdUnique("A", null));
		assertTrue(variants.isIdUnique("A", a));
		assertEquals("A1", variants.uniquifyId("A"));
		assertEquals("3", variants.getNewVariantProposal().getId());
		Rectangle icon = a.getIcon().getBounds();
		assertEquals(List.of(42, 40), List.of(icon.width, icon.height));
	}

	@Test
	void variantBitsRunOutAndComeBack() {
		CEVariants variants = HostExample.newScene("Bits").getVariants();
		for (int i = 1; i < CEVariants.MAX_NUMBER_OF_VARIANTS; i++)
			variants.addNewVariant("V" + i, variants.uniquifyId("V"));
		assertFalse(variants.canAddMoreVariants());
		assertThrows(IllegalStateException.class, () -> variants.addNewVariant("More", "M"));
		CEVariant second = variants.getVariants().get(1);
		variants.setActiveVariant(second);
		variants.removeVariant(second);
		assertEquals(2, variants.findUnusedVariantBit());
		assertSame(variants.getVariants().get(1), variants.getActiveVariant());
		// the last one removed while active: the default objects become active and visible
		CEVariant last = variants.getVariants().get(61);
		variants.setActiveVariant(last);
		variants.setDefaultObjectsVisible(false);
		variants.removeVariant(last);
		assertSame(CEVariants.DEFAULT_VARIANT, variants.getActiveVariant());
		assertTrue(variants.isDefaultObjectsVisible());
	}
}
