/*
 * Tests the scene's object attribute map: typed, long and array values per object, and inspector
 * rows that parse and print them. Also covered are copying, moving, reordering and compacting,
 * conversion of older stores, and saving and reloading. Each test builds a scene through the
 * example host and puts its test objects on a layer first. Values are keyed by an object, or by an
 * object UUID with a sub-object index, where calls for the whole object pass -1. A read gives null
 * for a missing value and for a value of another type.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.lang.cga.CGABackendInfo.SimpleType;
import com.esri.lang.cga.CGABackendInfo.Type;
import com.talmetra.cemodel.attributes.Array2D;
import com.talmetra.cemodel.attributes.AttributeStore;
import com.talmetra.cemodel.example.HostExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;

import org.corebounce.collections.IdentityHashMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjectAttributesTest {

	@Test
	void typedAndArrayAttributesAreSetReadChangedAndRemoved() {
		CEModel model = HostExample.newScene("Attributes");
		AttributeTestObject a = new AttributeTestObject(model);
		HandedInLayers.addLayer(model, a);
		CEObjectAttributeMap map = model.getAttributeMap();

		map.put(a, "height", 12.5);
		map.put(a, "flag", true);
		map.put(a, "kind", "NULL");
		// 2^40 is 1099511627776, beyond the int range, so reading it back exactly shows that it is
		// kept as a long.
		map.putLong(a, "id", 1L << 40);
		a.setLabel("A");
		assertEquals(12.5, map.getFloat(a, "height"));
		assertEquals(Boolean.TRUE, map.getBoolean(a, "flag"));
		// The string NULL is stored and read back as the character U+E000; the string row further
		// down still prints it as NULL.
		assertEquals("\ue000", map.getString(a, "kind"));
		assertEquals(1L << 40, map.getLongVal(a, "id"));
		// Setting the label adds /ce/name next to the four names put directly.
		assertEquals(Set.of("height", "flag", "kind", "id", "/ce/name"), map.getNames(a.getUUID(), -1, new TreeSet<>()));

		map.put(a, "height", "tall");
		// Putting a string replaces the float, so the type turns to STR and the float read gives
		// null.
		assertEquals(SimpleType.STR, map.getType(a, "height"));
		assertNull(map.getFloat(a, "height"));
		map.remove(a, "flag");
		assertNull(map.getBoolean(a, "flag"));

		map.addFloatAttributeArray(a, "fa", new double[] { 1, 2, 3 });
		// A NULL element in a string array is turned into U+E000 just like a single value.
		map.addStringAttributeArray(a, "sa", new String[] { "x", "NULL" });
		map.addBooleanAttributeArray(a, "ba", new boolean[] { true, false });
		assertArrayEquals(new double[] { 1, 2, 3 }, (double[]) map.get(a, "fa"));
		assertArrayEquals(new String[] { "x", "\ue000" }, (String[]) map.getArray(a, "sa"));
		assertArrayEquals(new boolean[] { true, false }, (boolean[]) map.getArray(a, "ba"));
		// Resizing to 2 drops the last element, 3.
		map.resizeArray(SimpleType.FLOAT, a.getUUID(), -1, "fa", 2);
		assertArrayEquals(new double[] { 1, 2 }, (double[]) map.getArray(a, "fa"));

		CEModelUtilities.setAttributeSource(a, "/ce/rule/height", CEObjectAttributeMap.USER_UUID, model);
		// A null source clears the source set just before, so the read below gives null.
		CEModelUtilities.setAttributeSource(a, "/ce/rule/height", null, model);
		assertNull(CEModelUtilities.getAttributeSource(a, "/ce/rule/height", map));
	}

	@Test
	void attributesSurviveSaveAndLoad(@TempDir Path dir) throws Exception {
		CEModel model = HostExample.newScene("Saved");
		AttributeTestObject a = new AttributeTestObject(model);
		HandedInLayers.addLayer(model, a);
		CEObjectAttributeMap map = model.getAttributeMap();
		map.put(a, "h", 2.5);
		map.put(a, "flag", true);
		map.put(a, "kind", "roof");
		map.addFloatAttributeArray(a, "fa", new double[] { 1, 2 });
		// Six values with a row count of 3 give three rows of two columns.
		new AttributeRow.ArrayRow(map, "grid", Type.STRA).setValue(a, new Array2D<>(new String[] { "a", "b", "c", "d", "e", "f" }, 3));
		CEModelUtilities.setAttributeSource(a, "/ce/rule/h", CEObjectAttributeMap.USER_UUID, model);

		CEModel loaded = TestHost.reopen(model, dir);
		ICELayerObject b = loaded.findObject(a.getUUID());
		map = loaded.getAttributeMap();
		for (int i = 0; i < 40; i++) // more key lists than free slots
			map.put(new AttributeTestObject(loaded), "k" + i, i);
		// The forty puts run before these reads, so the loaded object's values are checked after
		// the map has grown.
		assertEquals(2.5, map.getFloat(b, "h"));
		assertEquals(Boolean.TRUE, map.getBoolean(b, "flag"));
		assertEquals("roof", map.getString(b, "kind"));
		assertArrayEquals(new double[] { 1, 2 }, (double[]) map.getArray(b, "fa"));
		Array2D<String[]> grid = map.getArray2D(b, "grid");
		assertEquals(3, grid.getNumRows());
		assertEquals(2, grid.getNumColumns());
		assertArrayEquals(new String[] { "a", "b", "c", "d", "e", "f" }, grid.getValues());
		// The user source set before saving still reads as user.
		assertTrue(CEObjectAttributeMap.isUser(CEModelUtilities.getAttributeSource(b, "/ce/rule/h", map)));
	}

	@Test
	void twoDimensionalArrayKeepsRowsAndColumns() {
		CEModel model = HostExample.newScene("2D");
		AttributeTestObject a = new AttributeTestObject(model);
		HandedInLayers.addLayer(model, a);
		AttributeRow.ArrayRow row = new AttributeRow.ArrayRow(model.getAttributeMap(), "grid", Type.FLOATA);

		// Semicolons separate rows and commas separate values, giving two rows of three.
		row.setValue(a, row.parse("1,2,3;4,5,6"));
		assertEquals("[1, 2, 3; 4, 5, 6]", row.getValueString(a));

		row.setValue(a, new double[] { 7, 8 });
		// A plain array replaces the 2D value and prints as a single row.
		assertEquals("[7, 8]", row.getValueString(a));
	}

	@Test
	void inspectorRowsSetParseAndRemove() {
		CEModel model = HostExample.newScene("Rows");
		AttributeTestObject a = new AttributeTestObject(model);
		HandedInLayers.addLayer(model, a);
		CEObjectAttributeMap map = model.getAttributeMap();
		AttributeRow f = new AttributeRow.FloatRow(map, "f");
		AttributeRow b = new AttributeRow.BoolRow(map, "b");
		AttributeRow s = new AttributeRow.StringRow(map, "s");

		f.setValue(a, f.parse("nan"));
		b.addAttribute(a, b.parse("TRUE"));
		s.addAttribute(a, s.parse("null"));
		// The parsed inputs nan, TRUE and null print as NaN, true and NULL.
		assertEquals("NaN", f.getValueString(a));
		assertEquals("true", b.getValueString(a));
		assertEquals("NULL", s.getValueString(a));

		f.removeValue(a);
		// A removed value prints as a question mark, and its name leaves the object's name set.
		assertEquals("?", f.getValueString(a));
		assertEquals(Set.of("b", "s"), map.getNames(a.getUUID(), -1, new TreeSet<>()));
	}

	@Test
	void attributesAreCopiedMovedAndKept() {
		CEModel model = HostExample.newScene("Copy");
		AttributeTestObject a = new AttributeTestObject(model), b = new AttributeTestObject(model), c = new AttributeTestObject(model);
		HandedInLayers.addLayer(model, a, b, c);
		CEObjectAttributeMap map = model.getAttributeMap();
		map.put(a, "h", 3.0);
		map.addStringAttributeArray(a, "tags", new String[] { "p", "q" });

		map.copy(a.getUUID(), b.getUUID());
		assertEquals(3.0, map.getFloat(b, "h"));
		assertArrayEquals(new String[] { "p", "q" }, (String[]) map.getArray(b, "tags"));

		map.moveAttributes(b.getUUID(), -1, c.getUUID(), -1);
		// Unlike copy, a move takes the values off b entirely.
		assertFalse(map.hasObject(b));
		assertEquals(3.0, map.getFloat(c, "h"));

		map.keep(Set.of(c.getUUID()));
		assertEquals(Set.of(c.getUUID()), map.getUUIDs());
		// A map holding c's attributes, removed from the scene map, leaves it empty.
		new CEObjectAttributeMap(List.of(c), map).removeFrom(map);
		assertEquals(0, map.size());
	}

	@Test
	void subObjectAttributesAreReordered() {
		CEModel model = HostExample.newScene("Reorder");
		AttributeTestObject a = new AttributeTestObject(model);
		HandedInLayers.addLayer(model, a);
		CEObjectAttributeMap map = model.getAttributeMap();
		// The wrappers address sub-objects 0 and 1 of the same object, each with its own
		// attributes.
		CEObjectAttributeMap.AttributeObjectWrapper part0 = new CEObjectAttributeMap.AttributeObjectWrapper(a.getUUID(), 0);
		CEObjectAttributeMap.AttributeObjectWrapper part1 = new CEObjectAttributeMap.AttributeObjectWrapper(a.getUUID(), 1);
		map.put(part0, "n", 0.0);
		map.put(part1, "n", 1.0);

		// With {1, 0} as the first array the two values swap: part 0 now holds 1.0 and part 1
		// holds 0.0.
		map.reorderSubObjAttributes(a, new int[] { 1, 0 }, new int[] { 0, 1 }, new int[] { -1, -1 });
		assertEquals(1.0, map.getFloat(part0, "n"));
		assertEquals(0.0, map.getFloat(part1, "n"));
		map.reorderSubObjAttributes(a, new int[] { -1, 0 }, new int[] { 0, 1 }, new int[] { -1, -1 }); // an insert without insert index
		assertEquals(1.0, map.getFloat(part0, "n")); // left as it was
	}

	@Test
	void thousandsOfObjectsKeepTheirValuesThroughCompact() {
		CEModel model = HostExample.newScene("Many");
		// 5000 objects on one layer; each gets one of 100 key names (k0 to k99 by i % 100), a
		// string and a two-element array.
		List<AttributeTestObject> items = Stream.generate(() -> new AttributeTestObject(model)).limit(5000).toList();
		HandedInLayers.addLayer(model, items.toArray(new ICELayerObject[0]));
		CEObjectAttributeMap map = model.getAttributeMap();
		for (int i = 0; i < items.size(); i++) {
			map.putNoUpdate(items.get(i), "k" + i % 100, i);
			map.putNoUpdate(items.get(i), "s", "v" + i);
			map.addFloatAttributeArray(items.get(i), "a", new double[] { i, -i });
		}
		// Every even index is removed without update, leaving the 2500 odd ones for compact to
		// keep.
		for (int i = 0; i < items.size(); i += 2)
			map.removeNoUpdate(items.get(i));
		map.compact();

		assertEquals(2500, map.size());
		for (int i = 1; i < items.size(); i += 2) {
			AttributeTestObject it = items.get(i);
			// For i = 4999, for example, the key is k99 and the expected values are 4999, "v4999"
			// and {4999, -4999}.
			assertEquals(i, map.getFloat(it, "k" + i % 100));
			assertEquals("v" + i, map.getString(it, "s"));
			assertArrayEquals(new double[] { i, -i }, (double[]) map.getArray(it, "a"));
		}
		assertFalse(map.hasObject(items.get(0)));
	}

	@Test
	void legacyStoresAreConverted() throws Exception {
		CEModel model = HostExample.newScene("Legacy");
		AttributeTestObject a = new AttributeTestObject(model);
		HandedInLayers.addLayer(model, a);
		CEObjectAttributeMap map = model.getAttributeMap();
		AttributeStore legacy = new AttributeStore();
		legacy.put(a.getUUID(), -1, "h", 7.0);
		legacy.put(a.getUUID(), -1, "arr", 1, "y");
		// Index 1 goes in before index 0, yet the converted array comes out in index order, x then
		// y.
		legacy.put(a.getUUID(), -1, "arr", 0, "x");
		// Reflection replaces the private store with an older-style AttributeStore, which the
		// conversion then reads.
		Field store = CEObjectAttributeMap.class.getDeclaredField("store");
		store.setAccessible(true);
		store.set(map, legacy);

		map.convertLegacyStoreAndInitIndexList();
		assertEquals(7.0, map.getFloat(a, "h"));
		assertArrayEquals(new String[] { "x", "y" }, (String[]) map.getArray(a, "arr"));

		CEObjectAttributes old = new CEObjectAttributes();
		old.attributes.put("w", Boolean.TRUE);
		Map<UUID, CEObjectAttributes> oldMaps = new IdentityHashMap<>();
		oldMaps.put(a.getUUID(), old);
		// An identity map of per-object CEObjectAttributes is loaded through setMap.
		map.setMap(oldMaps, null);
		assertEquals(Boolean.TRUE, map.getBoolean(a, "w"));
		map.put(a, "_ce_generate_seed", 42.0);
		map.setMap(null, null);
		// After setMap with nulls, the value put under _ce_generate_seed reads back under
		// /ce/rule/randomSeed.
		assertEquals(42.0, map.getFloat(a, "/ce/rule/randomSeed"));
	}

	@Test
	void debugDumpListsTheObjectsAttributes() {
		CEModel model = HostExample.newScene("Debug");
		class Block extends AttributeTestObject { Block() { super(model); } } // the check looks at blocks and streets
		AttributeTestObject a = new Block();
		HandedInLayers.addLayer(model, a);
		model.getAttributeMap().put(a, "/ce/rule/height", 5.0);
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Standard output goes to an auto-flushing buffer so the dump can be searched; the finally
		// block restores it even when an assertion fails.
		System.setOut(new PrintStream(buffer, true));
		try {
			CEModelDebug.dumpAllObjects(model);
			assertFalse(CEModelDebug.checkForIllegalAttributes(model)); // a rule attribute a block must not hold
		} finally {
			System.setOut(out);
		}
		// The dump lists each attribute as name, tab, value; the buffer text doubles as the
		// failure message.
		assertTrue(buffer.toString().contains("/ce/rule/height\t5.0"), buffer.toString());
	}
}
