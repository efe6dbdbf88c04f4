/*
 * Drives a scene's CESelectionProvider in one test. It moves a layer into a locked group, selects
 * through it, adds to the selection, sets and resets the edit object, and clears, then checks the
 * full order of events from every listener.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.cemodel.example.HostExample;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.corebounce.ui.IEditObjectsChangedListener.EditObjectMode;
import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

/** The selection of a scene, without locked objects, its listeners and the edit object. */
class SelectionTest {

	@Test
	void selectionIsSetReadAndDropsLockedObjects() {
		CEModel model = HostExample.newScene("Selection");
		// A different scene is current, so the provider is used on a scene that is not current.
		CEModelProvider.getDefault().setCurrentModel(HostExample.newScene("Current"));
		AttributeTestObject a = new AttributeTestObject(model), b = new AttributeTestObject(model), c = new AttributeTestObject(model);
		CELayer open = HandedInLayers.addLayer(model, a, b), locked = HandedInLayers.addLayer(model, c);
		CEModelTreeAdapter tree = CEModel.getCEModelTreeAdapter(model);
		CELayerGroup group = new CELayerGroup(model, "Locked");
		tree.addElementAt(null, group);
		tree.removeElement(locked);
		tree.addElementAt(group, locked);
		// Layer locked now sits under a locked group, which makes object c unselectable.
		group.setLocked(true, null);

		CESelectionProvider selection = model.getSelectionProvider();
		List<String> events = new ArrayList<>();
		selection.addPreSelectionChangedListener(e -> events.add("pre " + ((StructuredSelection) e.getSelection()).size()));
		selection.addSelectionChangedListener(e -> events.add("changed"));
		selection.addPostSelectionChangedListener(e -> events.add("post"));
		selection.addEditObjectChangedListener((oldObject, oldMode, newObject, newMode) -> events.add(oldMode + ">" + newMode));

		selection.setSelection(new LeadStructuredSelection(List.of(a, c, group), c));
		// c is dropped, so the lead c is gone and the lead is null; the group itself stays
		// selected.
		assertEquals(Set.of(a, group), selection.getSelection().toSet());
		assertNull(selection.getSelection().getLeadElement());
		// In the selected objects, the group stands for its layer locked.
		assertEquals(Set.of(a, locked), Set.of(selection.getSelectedObjects()));
		assertTrue(selection.isSelected(locked));
		assertFalse(selection.isSelected(c));

		selection.setSelection(new StructuredSelection(List.of(b, a)));
		// A plain StructuredSelection makes its first element, b, the lead.
		assertSame(b, selection.getSelection().getLeadElement());
		// c is dropped again and layer open is added, while the lead stays b.
		selection.addToSelection(List.of(c, open));
		assertEquals(Set.of(b, a, open), selection.getSelection().toSet());
		assertSame(b, selection.getSelection().getLeadElement());

		selection.setEditObject(a, EditObjectMode.INSPECT);
		selection.resetEditObjectAndMode();
		selection.clearSelection();
		// Each setSelection, addToSelection and clearSelection fires pre (with the size after
		// filtering), changed and post; the sizes are 2 (a and the group), then 2, then 3, then 0.
		// The edit-object calls report their mode changes between the third change and the clear.
		assertEquals(List.of("pre 2", "changed", "post", "pre 2", "changed", "post", "pre 3", "changed", "post", "NONE>INSPECT",
				"INSPECT>NONE", "pre 0", "changed", "post"), events);
		CEModelProvider.getDefault().setCurrentModel(null);
	}
}
