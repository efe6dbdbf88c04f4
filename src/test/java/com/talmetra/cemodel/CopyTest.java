/*
 * Checks copies of layers made within one scene and made into another scene. A copy in the same
 * scene gets new UUIDs and a label suffix. A copy into another scene keeps the layer's UUID and
 * label, and its objects get new instances that keep their UUIDs; attribute values travel with the
 * objects. Copying with the hierarchy rebuilds the groups above a layer and their lock in the
 * target tree.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.cemodel.example.HostExample;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Layers, objects and groups copied within a scene and into another, with their attributes. */
class CopyTest {

	@Test
	void layerWithObjectsIsCopiedWithItsAttributes() {
		CEModel model = HostExample.newScene("Copy");
		AttributeTestObject lot = new AttributeTestObject(model);
		CELayer lots = HandedInLayers.addLayer(model, lot);
		lots.setLabel("Lots");
		model.getAttributeMap().put(lot, "height", 12.0);

		// The suffix goes after a space: "Lots" becomes "Lots copy".
		CELayer copy = CEModelUtilities.copyLayer(model, lots, "copy", false);
		assertSame(copy, model.findLayer("Lots copy"));
		assertNotEquals(lots.getUUID(), copy.getUUID());
		ICELayerObject copied = copy.getLayerObjects().iterator().next();
		assertEquals(1, copy.getLayerObjectCount());
		assertNotEquals(lot.getUUID(), copied.getUUID());
		assertEquals(12.0, model.getAttributeMap().getFloatVal(copied, "height"));

		CEModel other = HostExample.newScene("Other");
		// Copying just the object lot into other also copies its layer; the map goes from each
		// source layer to its copy.
		Map<CELayer, CELayer> copies = CEModelUtilities.copyObjectsAndLayers(other, null, true, new Object[] { lot });
		CELayer target = copies.get(lots);
		// The copied layer is found by the source layer's UUID, and the copied object by lot's
		// UUID, yet it is another instance.
		assertSame(target, other.findLayer(lots.getUUID()));
		assertEquals("Lots", target.getLabel());
		ICELayerObject moved = other.findObject(lot.getUUID());
		assertNotSame(lot, moved);
		assertEquals(12.0, other.getAttributeMap().getFloatVal(moved, "height"));
	}

	@Test
	void groupsAreCopiedWithTheirLayers() {
		CEModel model = HostExample.newScene("Groups");
		CEModelTreeAdapter tree = CEModel.getCEModelTreeAdapter(model);
		CELayer lots = HandedInLayers.addLayer(model, new AttributeTestObject(model));
		lots.setLabel("Lots");
		CELayerGroup district = new CELayerGroup(model, "District"), block = new CELayerGroup(model, "Block");
		tree.addElementAt(null, district);
		tree.addElementAt(district, block);
		// The layer leaves the top level for Block, so the hierarchy is District, then Block, then
		// Lots.
		tree.removeElement(lots);
		tree.addElementAt(block, lots);
		// The lock is on District only; the copied layer below must still count as locked in the
		// other tree.
		district.setLocked(true, null);

		CEModel other = HostExample.newScene("Other");
		// The source tree is passed so the groups above lots can be rebuilt in the other scene.
		CEModelUtilities.copyObjectsAndLayersWithHierarchy(other, null, false, new Object[] { lots }, tree);
		CEModelTreeAdapter otherTree = CEModel.getCEModelTreeAdapter(other);
		CELayer copied = other.findLayer("Lots");
		assertEquals(1, copied.getLayerObjectCount());
		CELayerGroup copiedBlock = otherTree.findParent(copied);
		assertEquals("Block", copiedBlock.getLabel());
		assertEquals("District", otherTree.findParent(copiedBlock).getLabel());
		assertTrue(otherTree.isLockedObject(copied));

		CELayerGroup copy = CELayerGroup.copyHierarchy(district);
		tree.addElementAt(null, copy);
		CELayer copiedHere = copy.getRecursiveLayers().get(0);
		assertNotSame(lots, copiedHere);
		// findLayers lists the original at index 0 and the copy at index 1.
		assertEquals(List.of(copiedHere), model.findLayers(TestLayer.class).subList(1, 2));
		assertEquals("Block", copy.getSubGroups().get(0).getLabel());
	}
}
