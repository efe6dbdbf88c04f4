/*
 * Tests that build a layer tree through the scene's tree adapter, nesting layers under groups, and
 * check what layers inherit from their ancestors: hiding, locking and colour. A layer is moved by
 * removing it from its parent and then adding it at the new place. Change cores are flushed where
 * the tree must reflect layers added to or removed from the scene.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.cemodel.example.HostExample;

import java.nio.file.Path;
import java.util.List;

import org.corebounce.adapters.ChangeCore;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The layer tree of a scene, groups and what the layers under a group inherit from it. */
class LayerTreeTest {

	@Test
	void groupHidesLocksAndColoursItsLayers() {
		CEModel model = HostExample.newScene("Tree");
		CEModelProvider.getDefault().setCurrentModel(null);
		CEModelTreeAdapter tree = CEModel.getCEModelTreeAdapter(model);
		CELayer streets = HandedInLayers.addLayer(model), lots = HandedInLayers.addLayer(model);
		ChangeCore.flushAllCores();
		// New layers sit directly under the root until they are moved.
		assertSame(tree.getRoot(), tree.findParent(streets));

		CELayerGroup district = new CELayerGroup(model, "District");
		CELayerGroup block = new CELayerGroup(model, "Block");
		tree.addElementAt(null, district);
		tree.addElementAt(district, block);
		tree.removeElement(streets);
		tree.addElementAt(block, streets);
		tree.removeElement(lots);
		tree.addElementAtIndex(district, lots, 0);
		// Index 0 puts lots ahead of block, which was added first, so the tree is root > district
		// > (lots, block > streets).
		assertEquals(List.of(lots, block), List.of(district.getChildren(null)));
		assertSame(district, tree.findParent(block));
		assertEquals(List.of(district, block), tree.getGroups());
		// Layers are listed depth first in child order, so lots comes before streets, which lies
		// one group deeper.
		assertEquals(List.of(lots, streets), tree.getAllLayers(district));

		district.setVisible(false);
		// Hiding district hides streets two levels down, although streets itself was never hidden.
		assertFalse(tree.hasToBeDisplayed(streets));
		district.toggleVisibility(null);
		assertTrue(tree.hasToBeDisplayed(streets));

		block.setLocked(true, null);
		assertTrue(tree.isLockedObject(streets));
		// The lock on block reaches only its own subtree, so lots, a direct child of district,
		// stays unlocked.
		assertFalse(tree.isLockedObject(lots));

		lots.setRGBColor(new RGB(0, 255, 0));
		district.setRGBColor(new RGB(255, 0, 0));
		assertEquals(new RGB(255, 0, 0), streets.getUserColor().getRGB());
		// District's red wins over lots' own green, both for streets, which has no colour of its
		// own, and in the colour lots inherits.
		assertEquals(new RGB(255, 0, 0), tree.getInheritedColor(lots).getRGB());
		district.setColored(false);
		assertNull(streets.getUserColor());
		// With the group's colouring off, streets is back to no colour and lots to its own green.
		assertEquals(new RGB(0, 255, 0), lots.getUserColor().getRGB());

		model.removeLayer(streets, true);
		ChangeCore.flushAllCores();
		assertNull(tree.findParent(streets));
		// After the flush, the removed layer has no parent and block has no children.
		assertEquals(List.of(), List.of(block.getChildren(null)));
	}

	@Test
	void hierarchyIsSavedAndLoaded(@TempDir Path dir) throws Exception {
		CEModel model = HostExample.newScene("Saved tree");
		CEModelTreeAdapter tree = CEModel.getCEModelTreeAdapter(model);
		CELayer streets = HandedInLayers.addLayer(model);
		streets.setLabel("Streets");
		ChangeCore.flushAllCores();
		CELayerGroup district = new CELayerGroup(model, "District");
		tree.addElementAt(null, district);
		tree.removeElement(streets);
		tree.addElementAt(district, streets);
		district.setVisible(false);

		CEModel loaded = TestHost.reopen(model, dir);
		CEModelTreeAdapter loadedTree = CEModel.getCEModelTreeAdapter(loaded);
		CELayer loadedStreets = loaded.findLayer("Streets");
		CELayerGroup group = loadedTree.findParent(loadedStreets);
		assertEquals("District", group.getLabel());
		assertSame(loadedTree.getRoot(), loadedTree.findParent(group));
		assertFalse(loadedTree.hasToBeDisplayed(loadedStreets));
		// Every layer of the reopened scene is reachable from the root.
		assertEquals(loaded.getLayers().size(), loadedTree.getAllLayers(null).size());
	}
}
