/*
 * Drives an algorithm commit by hand: an algorithm state holds the new layer with its one object
 * and an attribute for that object, and the operation history undoes and redoes the commit on the
 * scene. Each step is checked against the layer lookup by label, the selection, the layer's
 * objects and the attribute map.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.talmetra.cemodel.AlgorithmOperations.AlgorithmState;
import com.talmetra.cemodel.example.HostExample;

import java.util.List;
import java.util.Set;

import org.corebounce.operations.OperationManager.OP;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

/** A layer an algorithm adds is undone and redone through the operation history, with the selection. */
class UndoTest {

	@Test
	void addedLayerIsUndoneAndRedone() throws Exception {
		CEModel model = HostExample.newScene("Undo");
		CELayer before = HandedInLayers.addLayer(model);
		model.getSelectionProvider().setSelection(new StructuredSelection(before));

		CELayer layer = CELayerFactory.createLayer(TestLayer.class);
		layer.setLabel("Generated");
		AttributeTestObject lot = new AttributeTestObject(model);
		AlgorithmState state = new AlgorithmState(model);
		// The added attributes are collected in a separate map and reach the scene's map only
		// through the commit.
		state.setAttributeMaps(new CEObjectAttributeMap(), null);
		state.getAddedAttributes().putNoUpdate(lot, "height", 12.0);
		AlgorithmState.LayerModification created = new AlgorithmState.LayerModification(true);
		created.addAddedObject(lot);
		state.getLayerModifications().put(layer, created);
		// Committing adds the layer to the scene and extends the selection by the layer and its
		// object.
		AlgorithmOperations.execute(OP.COMMIT, model, state, "Generate");
		lot.setLabel("Lot 1");

		IOperationHistory history = OperationHistoryFactory.getOperationHistory();
		assertSame(layer, model.findLayer("Generated"));
		assertEquals(Set.of(before, layer, lot), model.getSelectionProvider().getSelectedObjectsSet());
		history.undo(model, null, null);
		assertNull(model.findLayer("Generated"));
		assertEquals(Set.of(before), model.getSelectionProvider().getSelectedObjectsSet());
		history.redo(model, null, null);
		assertSame(layer, model.findLayer("Generated"));
		// Redo hands the same layer instance back to the scene, so it must point at the scene
		// again.
		assertSame(model, layer.getModel());
		assertEquals(List.of(lot), List.copyOf(layer.getLayerObjects()));
		assertEquals(12.0, model.getAttributeMap().getFloatVal(lot, "height"));
		assertEquals("Lot 1", lot.getLabel());
		assertEquals(Set.of(before, layer, lot), model.getSelectionProvider().getSelectedObjectsSet());
	}
}
