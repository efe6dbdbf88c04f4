/*
 * Covers scene variants: which objects each variant shows, how that filters the selection, how
 * variants and the active one survive a save and reload, how files from before release 9.2 have
 * objects with per-object variant bits split into layers per variant, and what happens when the
 * variant slots run out and a variant is removed. A nested converter records the calls the loader
 * makes while splitting. Layers and groups get a variant through an exclusive value of a variant,
 * and objects inherit it from their layer's group in the tree.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.cemodel.HandedInLayers.ShapeLayer;
import com.talmetra.cemodel.example.HostExample;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.corebounce.ui.LeadStructuredSelection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VariantsTest {
	@Test
	void activeVariantHidesTheObjectsOfAnother() {
		CEModel model = HostExample.newScene("Variants");
		// The scene is made current before variants are switched.
		CEModelProvider.getDefault().setCurrentModel(model);
		CEVariants variants = model.getVariants();
		CEVariant a = variants.addNewVariant("A", "A");
		CEVariant b = variants.addNewVariant("B", "B");

		AttributeTestObject inDefault = new AttributeTestObject(model), inB = new AttributeTestObject(model);
		HandedInLayers.addLayer(model, inDefault);
		CELayerGroup group = new CELayerGroup(model, "Group B");
		CEModel.getCEModelTreeAdapter(model).addElementAt(null, group);
		CEModel.getCEModelTreeAdapter(model).addElementAt(group, HandedInLayers.addLayer(model, inB));
		// The group, and through it the layer holding inB, belongs to B only.
		group.setVariant(b.getExclusiveValue());
		// inB is the lead element of the selection.
		model.getSelectionProvider().setSelection(new LeadStructuredSelection(List.of(inDefault, inB), inB));
		// Activating A hides inB, so it drops out of the selection, and because it was the lead,
		// the selection is left with no lead.
		variants.setActiveVariant(a);
		assertFalse(variants.isVisible(inB));
		// Asked for B explicitly, inB is visible even though A is active.
		assertTrue(variants.isVisible(inB, b));
		assertTrue(variants.isVisible(inDefault));
		assertEquals(List.of(inDefault), model.getSelectionProvider().getSelection().toList());
		assertNull(model.getSelectionProvider().getSelection().getLeadElement());
		// inDefault sits in a layer outside any variant group, so hiding the default objects hides
		// it.
		variants.setDefaultObjectsVisible(false);
		assertFalse(variants.isVisible(inDefault));

		// ids: a taken id is reported and numbered, as the proposal is
		assertFalse(variants.isIdUnique("A", null));
		// Passing A as the variant being edited makes its own id count as unique.
		assertTrue(variants.isIdUnique("A", a));
		assertEquals("A1", variants.uniquifyId("A"));
	}

	@Test
	void variantsAndTheActiveOneAreKeptInTheSceneFile(@TempDir Path dir) throws Exception {
		CEModel model = HostExample.newScene("Scenarios");
		CEVariants variants = model.getVariants();
		variants.addNewVariant("A", "A");
		CEVariant b = variants.addNewVariant("B", "B");
		variants.setActiveVariant(b);
		CELayer layer = HandedInLayers.addLayer(model);
		layer.setVariant(b.getExclusiveValue());

		// Save, close and reopen through the host, so everything below is read back from the file.
		CEModel loaded = TestHost.reopen(model, dir);
		assertEquals(List.of("Default Objects", "A", "B"), loaded.getVariants().getNamesWithDefault());
		assertEquals(b, loaded.getVariants().getActiveVariant());
		// The layer is found again by its UUID, and its variant must come back unchanged.
		assertEquals(b.getExclusiveValue(), loaded.findLayer(layer.getUUID()).getVariant());
	}

	/** A converter another plug-in contributes for layers split by variant. */
	public static class Converter implements LegacyVariantConverter.IVariantConverter {
		/**
		 * Static so that the instance the loader creates writes where the test can read; it is
		 * cleared before each load.
		 */
		static final List<String> calls = new ArrayList<>();

		public void convertLayer(CELayer oldLayer, CELayer newLayer) {
			calls.add(newLayer.getLabel() + " " + newLayer.getVariant());
		}

		public void finalizeLayer(CELayer oldLayer, LegacyVariantConverter owner) {
			calls.add(oldLayer.getLabel() + " done");
		}
	}

	@Test
	void objectsOfFilesOlderThan92AreSplitIntoLayersPerVariant(@TempDir Path dir) throws Exception {
		CEModel model = HostExample.newScene("Before 9.2");
		CEVariant a = model.getVariants().addNewVariant("A", "A"), b = model.getVariants().addNewVariant("B", "B");
		ShapeLayer layer = HandedInLayers.addLayer(model, ShapeLayer.class);
		layer.setLabel("Lots");
		CEModelTreeAdapter tree = CEModel.getCEModelTreeAdapter(model);
		CELayerGroup group = new CELayerGroup(model, "Block");
		tree.addElementAt(null, group);
		tree.removeElement(layer);
		tree.addElementAt(group, layer);
		// The tree is brought up to date after the moves, before objects are added.
		tree.updateCEModelData();
		layer.add("plain", 0, 0, 0, 1, 0, 0, 1, 0, 1);
		// the variant bits as files before 9.2 keep them, per object
		model.getAttributeMap().putLong(layer.add("in A", 0, 0, 0, 1, 0, 0, 1, 0, 1), "/ce/variant", a.getUnsharedMask());
		model.getAttributeMap().putLong(layer.add("in A and B", 0, 0, 0, 1, 0, 0, 1, 0, 1), "/ce/variant", a.getUnsharedMask() | b.getMask());
		Converter.calls.clear();

		// the file marked with the journal version of release 9.1, after the magic number
		CEModel loaded = TestHost.reopen(model, dir, bytes -> ByteBuffer.wrap(bytes).putInt(4, 9).putInt(8, 1).array());
		List<String> layers = new ArrayList<>();
		for (CELayerGroup g : CEModel.getCEModelTreeAdapter(loaded).getGroups())
			for (Object l : g.getChildren(null))
				if (l instanceof ShapeLayer shapes)
					layers.add(g.getLabel() + " " + g.getVariant() + ": " + shapes.getLabel() + " " + shapes.getVariant() + " "
							+ shapes.getLayerObjects().stream().map(o -> ((AbstractDerivableSource) o).getLabel()).toList());
		// Objects with no variant bits stay in the original group and layer; each other
		// combination of bits gets its own copy of the group and layer carrying those bits as its
		// variant, and the copy for objects in more than one variant is labelled Shared.
		assertEquals(List.of("Block 0: Lots 0 [plain]", "Block 3: Lots 3 [in A]", "Block 7: Lots Shared 7 [in A and B]"), layers);
		// The converter is called once for each new layer it splits off, then the old layer is
		// finalized once.
		assertEquals(List.of("Lots 3", "Lots Shared 7", "Lots done"), Converter.calls);
	}

	@Test
	void variantBitsRunOutAndComeBack() {
		CEVariants variants = HostExample.newScene("Bits").getVariants();
		// Starting at 1 adds one variant fewer than MAX_NUMBER_OF_VARIANTS, and that already uses
		// up every variant bit.
		for (int i = 1; i < CEVariants.MAX_NUMBER_OF_VARIANTS; i++)
			variants.addNewVariant("V" + i, variants.uniquifyId("V"));
		assertFalse(variants.canAddMoreVariants());
		assertThrows(IllegalStateException.class, () -> variants.addNewVariant("More", "M"));
		CEVariant second = variants.getVariants().get(1);
		variants.setActiveVariant(second);
		variants.removeVariant(second);
		// Removing a variant frees its bit for reuse, and the variant that moves into its position
		// becomes the active one.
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
