/*
 * Tests that changes of attribute values, styles and attribute sources made through
 * AttributeOperations are recorded under the model in the operation history and are undone and
 * redone. JUnit makes a new instance for each test, so each test gets its own scene holding one
 * test object in a layer.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.talmetra.cemodel.example.HostExample;

import java.util.List;
import java.util.UUID;

import org.corebounce.operations.OperationManager.OP;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.junit.jupiter.api.Test;

class AttributeOperationsTest {
	private final CEModel model = HostExample.newScene("Undo");
	private final AttributeTestObject a = new AttributeTestObject(model);
	{
		// The instance initializer runs between the field initializers in source order, so the
		// layer holds a before the map field is read.
		HandedInLayers.addLayer(model, a);
	}
	private final CEObjectAttributeMap map = model.getAttributeMap();
	private final IOperationHistory history = OperationHistoryFactory.getOperationHistory();

	@Test
	void attributeChangeIsUndoneAndRedone() throws Exception {
		map.put(a, "h", 1.0);
		// The undo and redo maps are built from map while it holds 1.0 and then 2.0; the commit
		// gets both, although map already holds 2.0.
		CEObjectAttributeMap undo = new CEObjectAttributeMap(List.of(a), map);
		map.put(a, "h", 2.0);
		CEObjectAttributeMap redo = new CEObjectAttributeMap(List.of(a), map);
		AttributeOperations.changeAttributes(OP.COMMIT, model, undo, redo, AttributeOperations.getChangeAttrOpName("h"));

		history.undo(model, null, null);
		assertEquals(1.0, map.getFloat(a, "h"));
		history.redo(model, null, null);
		assertEquals(2.0, map.getFloat(a, "h"));
	}

	@Test
	void sourceAndStyleChangesAreUndone() throws Exception {
		String style = "/ce/style/.";
		IAttributeSourceProvider[] objects = { a };
		map.put(a, style, "Default");
		// The style's source is set first so the undo can be checked to bring back exactly this
		// source.
		CEModelUtilities.setAttributeSource(a, style, CEObjectAttributeMap.OBJECT_UUID, model);

		// The old values and old sources are arrays parallel to objects, one entry per object; the
		// new value "Night" comes with the user source.
		AttributeOperations.changeStyle(OP.COMMIT, model, objects, style, new String[] { "Default" },
				new UUID[] { CEObjectAttributeMap.OBJECT_UUID }, "Night", CEObjectAttributeMap.USER_UUID);
		assertEquals("Night", map.getString(a, style));
		history.undo(model, null, null);
		assertEquals("Default", map.getString(a, style));
		assertSame(CEObjectAttributeMap.OBJECT_UUID, CEModelUtilities.getAttributeSource(a, style, map));

		// The source is already SHAPE when the change is committed; the OBJECT source passed in as
		// the old one is what the undo restores.
		CEModelUtilities.setAttributeSource(a, style, CEObjectAttributeMap.SHAPE_UUID, model);
		AttributeOperations.changeSource(OP.COMMIT, model, objects, style, new UUID[] { CEObjectAttributeMap.OBJECT_UUID },
				CEObjectAttributeMap.SHAPE_UUID);
		history.undo(model, null, null);
		assertSame(CEObjectAttributeMap.OBJECT_UUID, CEModelUtilities.getAttributeSource(a, style, map));
		history.redo(model, null, null);
		assertSame(CEObjectAttributeMap.SHAPE_UUID, CEModelUtilities.getAttributeSource(a, style, map));
	}
}
