/*
 * Tests that attach feature-service sync data to a layer and check two effects. Inspector rows
 * leave a synced field unchanged when its flags mark it read-only, and the sync data survives
 * saving and reopening the scene. Field types are derived from the service's type names, and the
 * layer's sort attribute is taken from the sync data's object-id field.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.cemodel.LayerSyncData.FSField;
import com.talmetra.cemodel.LayerSyncData.FieldType;
import com.talmetra.cemodel.example.HostExample;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LayerSyncDataTest {

	@Test
	void syncedReadOnlyFieldsCannotBeEditedInTheInspector() {
		CEModel model = HostExample.newScene("Sync");
		AttributeTestObject item = new AttributeTestObject(model);
		CELayer layer = HandedInLayers.addLayer(model, item);
		LayerSyncData sync = new LayerSyncData("https://portal", "ann", "https://fs/FeatureServer", "r1", 3, 7L, "item1");
		FSField height = new FSField("height", "Height (m)", FieldType.fromEsriType("esriFieldTypeDouble"), false, true, 0);
		FSField name = new FSField("name", "Name", FieldType.fromEsriType("esriFieldTypeString"), true, true, 64);
		height.setSynced(true);
		name.setSynced(true);
		sync.setFields(List.of(height, name));
		sync.setObjectIdField("OBJECTID");
		layer.setSyncData(sync);

		CEObjectAttributeMap attributes = model.getAttributeMap();
		// Height is synced and differs from name in its third constructor flag, so its float row
		// write is expected to be refused and read back as null. The synced name and the unsynced
		// floors take their values.
		new AttributeRow.FloatRow(attributes, "height").setValue(item, 12.0);
		new AttributeRow.StringRow(attributes, "name").setValue(item, "Tower");
		new AttributeRow.FloatRow(attributes, "floors").setValue(item, 4.0);
		assertNull(attributes.getFloat(item, "height"));
		assertEquals("Tower", attributes.getString(item, "name"));
		assertEquals(4.0, attributes.getFloat(item, "floors"));
		// The service type name esriFieldTypeDouble maps to FieldType.Double.
		assertEquals(FieldType.Double, height.getType());
		assertEquals("OBJECTID", layer.getSortAttribute());
	}

	@Test
	void syncDataIsKeptInTheSceneFile(@TempDir Path dir) throws Exception {
		CEModel model = HostExample.newScene("Synced");
		CELayer layer = HandedInLayers.addLayer(model);
		LayerSyncData sync = new LayerSyncData("https://portal", "ann", "https://fs/FeatureServer", "r1", 3, 7L, "item1");
		sync.setFields(List.of(new FSField("height", "Height (m)", FieldType.Double, false, true, 0)));
		// One random object UUID marked DIRTY gives the object-state maps something to compare
		// after reopening.
		sync.setObjectState(UUID.randomUUID(), LayerSyncData.SyncState.DIRTY);
		layer.setSyncData(sync);

		LayerSyncData loaded = TestHost.reopen(model, dir).findLayer(layer.getUUID()).getSyncData();
		assertEquals("https://fs/FeatureServer", loaded.getFeatureServiceUrl());
		// The whole per-object state map must come back equal, not just the URL.
		assertEquals(sync.getObjectsState(), loaded.getObjectsState());
		assertEquals("Height (m)", loaded.getField("height").getAlias());
		assertTrue(loaded.useFieldAlias());
	}
}
