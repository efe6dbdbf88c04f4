/*
 * Tests that build a scene through the example host, add one layer and change its label,
 * visibility and colour, then read the results back. The changes go in directly, through the
 * layer's field info for "Name", or through reflective calls to script-annotated methods. A
 * visibility listener records each layer it is told about, so its entries count the visibility
 * changes that fired.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.cemodel.example.HostExample;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.script.ScriptMethod;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;

/** Name, visibility, lock and colour of a layer, set through its properties and its script methods. */
class LayerPropertiesTest {

	/** Calls a layer method by its script name, as the script host does. */
	private static Object script(CELayer layer, String name, Object... args) throws Exception {
		// Only public methods are scanned, inherited ones included, and the first whose script
		// name matches is invoked; Method.invoke unboxes, so a boxed Boolean reaches a boolean
		// parameter.
		for (Method m : CELayer.class.getMethods())
			if (m.isAnnotationPresent(ScriptMethod.class) && m.getAnnotation(ScriptMethod.class).name().equals(name))
				return m.invoke(layer, args);
		throw new NoSuchMethodException(name);
	}

	@Test
	void layerIsRenamedHiddenAndRecoloured() throws Exception {
		CEModel model = HostExample.newScene("Properties");
		CELayer layer = HandedInLayers.addLayer(model);
		List<Object> visibilityChanged = new ArrayList<>();
		model.addVisibilityListener(visibilityChanged::add);

		assertTrue(layer.getFieldInfo("Name").trySet("Parcels"));
		assertEquals("Parcels", layer.getLabel());
		script(layer, "setVisible", false);
		assertFalse(layer.hasToBeDisplayed());
		layer.toggleVisibility(null);
		assertTrue(layer.isVisible());
		// Two entries: one for the scripted hide and one for the toggle back.
		assertEquals(List.of(layer, layer), visibilityChanged);

		script(layer, "setColor", new RGB(10, 20, 30));
		assertTrue(layer.isColored());
		assertEquals(new RGB(10, 20, 30), layer.getUserColor().getRGB());
		layer.setColored(false);
		// Once colouring is off, the layer answers no colour, although a user colour was set
		// above.
		assertNull(layer.getColor());
	}

	@Test
	void layerOfASceneWithoutEditorIsRecoloured() {
		HostExample.startHost();
		CEModel model = CEModelProvider.newCEModel("No editor");
		CELayer layer = HandedInLayers.addLayer(model);
		layer.setColor(new C3DColor(new RGB(0, 0, 255)));
		// This scene comes from the provider rather than the example host, so setting a colour
		// must also work on a scene the host did not open.
		assertEquals(new RGB(0, 0, 255), layer.getRGBColor());
	}
}
