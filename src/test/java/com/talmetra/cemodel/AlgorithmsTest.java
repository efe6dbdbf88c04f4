/*
 * Tests that algorithm results are committed through AlgorithmOperations.execute as one operation
 * in the operation history of the model, and that undoing and redoing it restores the layers and
 * attributes. ExtendStreet is called in the order init, loadParams, run, finish: run only builds
 * an AlgorithmState, and finish commits it. The second test appends several AlgorithmState steps
 * and checks that the history treats them as a single change, including an object that one step
 * adds and a later step removes.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talmetra.cemodel.AlgorithmOperations.AlgorithmState;
import com.talmetra.cemodel.HandedInLayers.Crossing;
import com.talmetra.cemodel.HandedInLayers.Street;
import com.talmetra.cemodel.HandedInLayers.StreetLayer;
import com.talmetra.cemodel.example.HostExample;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.corebounce.operations.OperationManager;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.jupiter.api.Test;

class AlgorithmsTest {

	/** The wizard's settings of the algorithm below. */
	static class Extend extends CEAbstractAlgoAttributes {
		/**
		 * With the default of 10, the street ending at (10, 0, 0) in the test gets a new street to
		 * (20, 0, 0).
		 */
		float length = 10;
	}

	/** Extends a street at its end node: the smallest algorithm another plug-in hands in. */
	static class ExtendStreet implements ICEAlgorithm<Extend> {
		/**
		 * Filled step by step: model by init, street and length by loadParams, state by run;
		 * finish needs the state run made.
		 */
		CEModel model;
		Street street;
		float length;
		AlgorithmState state;

		public void init(CEModel model) { this.model = model; }

		public void loadParams(Collection<?> objects, Extend attributes) {
			// Only the first object is used, and it must be a Street.
			street = (Street) objects.iterator().next();
			length = attributes.length;
		}

		public void run(IProgressMonitor monitor) {
			// Node1 is the end that gets extended; the new crossing keeps its y and z and moves x
			// by length, e.g. (10, 0, 0) plus 10 gives (20, 0, 0).
			float[] end = street.getNode1().getPosition();
			Street added = new Street(model, street.getNode1(), new Crossing(model, end[0] + length, end[1], end[2]));
			state = new AlgorithmState(model);
			state.setAttributeMaps(new CEObjectAttributeMap(), null);
			// The width is recorded in the state, not the model; the test reads it back from the
			// model's map only after finish commits.
			state.getAddedAttributes().putNoUpdate(added, "streetWidth", 8.0);
			AlgorithmState.LayerModification modification = new AlgorithmState.LayerModification(false);
			modification.addAddedObject(added);
			// The modification is keyed by the layer of the street being extended, so the new
			// street joins that layer.
			state.getLayerModifications().put(street.getLayer(), modification);
		}

		public void finish() {
			// getName becomes the label of the operation in the history.
			AlgorithmOperations.execute(OperationManager.OP.COMMIT, model, state, getName());
		}

		public void dispose() {}

		public String getName() { return "Extend street"; }
	}

	@Test
	void algorithmChangesALayerAndIsUndone() throws Exception {
		CEModel model = HostExample.newScene("Algorithm");
		StreetLayer layer = HandedInLayers.addLayer(model, StreetLayer.class);
		Street street = new Street(model, new Crossing(model, 0, 0, 0), new Crossing(model, 10, 0, 0));
		layer.modify(List.of(street), null, false);
		Extend settings = new Extend();

		ExtendStreet algorithm = new ExtendStreet();
		algorithm.init(model);
		algorithm.loadParams(List.of(street), settings);
		// run never uses its monitor, so null is enough here.
		algorithm.run(null);
		algorithm.finish();
		assertEquals(2, layer.getEdges().size());
		// The layer's edge order is not assumed; the new street is whichever edge is not the
		// original.
		Street added = layer.getEdges().get(layer.getEdges().get(0) == street ? 1 : 0);
		assertEquals(8.0, model.getAttributeMap().getFloatVal(added, "streetWidth"));

		IOperationHistory history = OperationHistoryFactory.getOperationHistory();
		// The model is the undo context the commit recorded the operation under.
		history.undo(model, null, null);
		assertEquals(List.of(street), layer.getEdges());
		// After the undo the attribute has no type at all: it is removed, not reset to a default.
		assertNull(model.getAttributeMap().getType(added, "streetWidth"));
		history.redo(model, null, null);
		assertEquals(2, layer.getEdges().size());
		assertEquals(8.0, model.getAttributeMap().getFloatVal(added, "streetWidth"));
	}

	/** A step of an algorithm that runs in several steps: it adds and removes objects of the layer. */
	private static AlgorithmState step(CEModel model, CELayer layer, List<ICELayerObject> add, List<ICELayerObject> remove) {
		AlgorithmState state = new AlgorithmState(model);
		// Unlike ExtendStreet, both attribute maps are given.
		state.setAttributeMaps(new CEObjectAttributeMap(), new CEObjectAttributeMap());
		AlgorithmState.LayerModification modification = new AlgorithmState.LayerModification(false);
		add.forEach(modification::addAddedObject);
		remove.forEach(modification::addRemovedObject);
		state.getLayerModifications().put(layer, modification);
		return state;
	}

	@Test
	void appendedStepsAreCommittedUndoneAndRedoneAsOne() throws Exception {
		CEModel model = HostExample.newScene("Steps");
		TestLayer layer = HandedInLayers.addLayer(model);
		ICELayerObject a = new AttributeTestObject(model), b = new AttributeTestObject(model);
		ICELayerObject c = new AttributeTestObject(model), d = new AttributeTestObject(model);
		IOperationHistory history = OperationHistoryFactory.getOperationHistory();

		AlgorithmState steps = step(model, layer, List.of(a), List.of());
		// The appended step is committed with the first under the one label "Add", so one undo
		// removes both a and b.
		steps.append(step(model, layer, List.of(b), List.of()));
		AlgorithmOperations.execute(OperationManager.OP.COMMIT, model, steps, "Add");
		assertEquals(Set.of(a, b), Set.copyOf(layer.getLayerObjects()));
		history.undo(model, null, null);
		assertEquals(Set.of(), Set.copyOf(layer.getLayerObjects()));
		history.redo(model, null, null);
		assertEquals(Set.of(a, b), Set.copyOf(layer.getLayerObjects()));

		steps = step(model, layer, List.of(c, d), List.of());
		// c is added in the first step and removed in the second, so the net result is b and d,
		// and the undo brings back only a and b, with no trace of c.
		steps.append(step(model, layer, List.of(), List.of(a, c))); // c is added and removed again
		AlgorithmOperations.execute(OperationManager.OP.COMMIT, model, steps, "Replace");
		assertEquals(Set.of(b, d), Set.copyOf(layer.getLayerObjects()));
		history.undo(model, null, null);
		assertEquals(Set.of(a, b), Set.copyOf(layer.getLayerObjects()));
		history.redo(model, null, null);
		assertEquals(Set.of(b, d), Set.copyOf(layer.getLayerObjects()));
	}
}
