/*
 * Tests a scene's selection sets. One test creates, renames, reorders, edits and removes sets,
 * then reopens the scene and checks the set that is left. The other drives the new-name dialog
 * through TestHost, where empty or taken names disable its OK button and closing the dialog gives
 * null.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.talmetra.cemodel.HandedInLayers.ShapeLayer;
import com.talmetra.cemodel.example.HostExample;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelectionSetsTest {

	@Test
	void setsAreMadeRenamedReorderedRemovedAndKept(@TempDir Path folder) throws Exception {
		CEModel model = HostExample.newScene("Sets");
		ShapeLayer layer = HandedInLayers.addLayer(model, ShapeLayer.class);
		// Three separate triangles in one shape layer.
		ICELayerObject a = layer.add("a", 0, 0, 0, 1, 0, 0, 1, 0, 1);
		ICELayerObject b = layer.add("b", 2, 0, 0, 3, 0, 0, 3, 0, 1);
		ICELayerObject c = layer.add("c", 4, 0, 0, 5, 0, 0, 5, 0, 1);
		CEObjectSets sets = model.getSelectionSets();
		sets.add(new CESelectionSet(model, "One", new Object[] { a }));
		sets.add(new CESelectionSet(model, "Two", new Object[] { b, c }));
		sets.rename(sets.getObjectSet("One"), "First");
		// After the rename, swapping positions 0 and 1 puts Two before First.
		sets.swap(0, 1);
		// Removing b from Two leaves only c.
		sets.getObjectSet("Two").remove(b);
		assertArrayEquals(new String[] { "Two", "First" }, sets.getNames());
		assertEquals(List.of(c), sets.getObjectSet("Two").getLayerObjects());
		sets.remove(sets.getObjectSet("First"));
		assertArrayEquals(new String[] { "Two" }, sets.getNames());

		CEObjectSets loaded = TestHost.reopen(model, folder).getSelectionSets();
		assertArrayEquals(new String[] { "Two" }, loaded.getNames());
		CEObjectSet two = loaded.getObjectSet("Two");
		// Compared by UUID, because reopening creates new objects.
		assertEquals(List.of(c.getUUID()), two.getObjects().stream().map(ICELayerObject::getUUID).toList());
		// The loaded set's parent is the loaded sets container.
		assertSame(loaded, two.getParent(two));
	}

	@Test
	void newNamesMustBeNonEmptyAndUnique() {
		CEModel model = HostExample.newScene("Names");
		CEObjectSets sets = model.getSelectionSets();
		String[] names = { "Set", "Other" };
		List<Boolean> accepted = new ArrayList<>();
		TestHost.answer(shell -> {
			// First records whether the name the dialog proposes differs from the taken "Set".
			accepted.add(!names[0].equals(TestHost.find(shell, Text.class, null).getText()));
			for (String name : new String[] { "", "Other", "Third" }) {
				TestHost.find(shell, Text.class, null).setText(name);
				// Records whether OK is enabled for each typed name.
				accepted.add(shell.getDefaultButton().isEnabled());
			}
			TestHost.ok(shell);
		});
		assertEquals("Third", sets.getNewName(names, null, "Set"));
		// Worked: the proposal is new (true), "" is empty (false), "Other" is taken (false), and
		// "Third" is free (true).
		assertEquals(List.of(true, false, false, true), accepted);
		// Closing without OK makes getNewName return null.
		TestHost.answer(shell -> shell.close());
		assertNull(sets.getNewName(names, null, "Set"));
	}
}
