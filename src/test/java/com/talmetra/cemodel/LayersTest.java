/*
 * Tests one pass through the life of a scene's layers. Layers and objects are added, looked up by
 * label, UUID and class, and removed, and the scene's keyed data stores are written, read and
 * cleared. A change unit inserted into the scene's change core records added, pre-delete and
 * property-changed events as text, and the final assertion checks their order.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.talmetra.cemodel.example.HostExample;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.corebounce.adapters.ChangeCore.Change;
import org.corebounce.adapters.IChangeUnit;
import org.corebounce.lib3d2.state.C3DLightState;
import org.corebounce.util.UUIDGen;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;

/** The layers of a scene, lookup of layers and objects, the scene's data store, change notifications. */
class LayersTest {

	@Test
	void layersAreAddedFoundAndRemoved() {
		CEModel model = HostExample.newScene("Layers");
		List<String> changes = new ArrayList<>();
		model.getChangeCore().insert(new IChangeUnit<CEModel>() {
			public boolean addChange(Change change, CEModel m, Object container, Collection<?> objects) {
				changes.add(change + " " + objects);
				return false;
			}

			public void commitChanges() {
			}
		}, EnumSet.of(Change.ADDED, Change.PRE_DELETE, Change.PROPERTY_CHANGED));
		// A snapshot of the scene's layers taken before any are added; its later difference yields
		// just the two new ones.
		CELayerSet before = new CELayerSet(model);

		CELayer roads = CELayerFactory.createLayer(TestLayer.class);
		roads.setLabel("Roads");
		model.addLayer(roads);
		AttributeTestObject a = new AttributeTestObject(model), b = new AttributeTestObject(model);
		a.setLabel("a");
		b.setLabel("b");
		roads.modify(List.of(a, b), null, false);
		CELayer lots = HandedInLayers.addLayer(model);
		lots.setRGBColor(new RGB(1, 2, 3));

		assertEquals(Set.of(roads, lots), before.capture().difference());
		assertSame(roads, model.findLayer("Roads"));
		// The UUID string is parsed back into a UUID, so the lookup also works from the text form.
		assertSame(roads, model.findLayer(UUIDGen.createUUIDfromChars(roads.getUUIDString())));
		assertEquals(List.of(roads, lots), model.findLayers(TestLayer.class));
		assertSame(b, model.findObject("b"));
		assertSame(a, model.findObject(a.getUUID()));
		// An unknown UUID gives null in its slot rather than shortening the result.
		assertArrayEquals(new Object[] { b, null }, model.findObjects(new UUID[] { b.getUUID(), UUID.randomUUID() }));
		assertSame(lots, model.findGenericObject(lots.getUUID(), -1));

		roads.modify(null, List.of(a), false);
		assertNull(model.findObject(a.getUUID()));
		model.removeLayer(lots, false);
		assertEquals(List.of(roads), model.findLayers(TestLayer.class));
		assertNull(lots.getModel());
		// Removing with true is also expected to empty the layer's own object list, unlike the
		// earlier call for lots.
		model.removeLayer(roads, true);
		assertNull(roads.getModel());
		assertEquals(List.of(), roads.getLayerObjects());

		model.putAOSData(C3DLightState.class, "sun", Map.of("y", 2));
		model.putData(LayersTest.class, "one", Map.of("x", 1));
		assertArrayEquals(new String[] { "sun" }, model.getAOSKeys(C3DLightState.class));
		assertEquals(Map.of("x", 1), model.getData(LayersTest.class, "one"));
		model.removeAOSData(C3DLightState.class, "sun");
		assertNull(model.getAOSData(C3DLightState.class, "sun"));
		// Each addition comes first, then lots' colour change as a property change, then removal
		// of object a before the two layers; "Test Layer" is the label the helper's layer shows.
		assertEquals(List.of("ADDED [Roads]", "ADDED [a, b]", "ADDED [Test Layer]", "PROPERTY_CHANGED [Test Layer]",
				"PRE_DELETE [a]", "PRE_DELETE [Test Layer]", "PRE_DELETE [Roads]"), changes);
	}
}
