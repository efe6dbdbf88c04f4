/*
 * Tests a scene's preference stores and where view preferences come from. The first test sets
 * defaults and typed values, resets them with property-change events and a deferred scene
 * notification, and checks that both values and defaults stay with their scene across a reopen.
 * The second shows CEModelProvider serving the global "ceModel" node with no current scene and the
 * scene's own stores and bookmarks once one is set. It also checks that the layers tree lists
 * bookmarks after the layers.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.cemodel.example.HostExample;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.preferences.C3DJavaPreferences;
import org.corebounce.lib3d2.state.C3DBookmarks;
import org.corebounce.lib3d2.state.C3DCameraState;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScenePreferencesTest {

	@Test
	void storeKeepsTypedValuesDefaultsAndTellsTheScene(@TempDir Path dir) throws Exception {
		CEModel model = HostExample.newScene("Store");
		List<Object> changed = new ArrayList<>();
		// Records the store passed to preferencesChanged; the other callbacks are left empty.
		model.addModelListener(new ICEModelListener() {
			public void preferencesChanged(CEModel m, Object preferences) {
				changed.add(preferences);
			}

			public void dataStoreChanged(CEModel m, Object dataStore) {
			}

			public void modelRelocated(double dX, double dY, double dZ) {
			}

			public void save(CEModel m) {
			}
		});
		CEModelPreferenceStore store = model.getStore("Test");
		store.setDefault("size", 3);
		store.setValue("size", 5);
		store.setValue("ratio", 0.25);
		store.setValue("name", "x");
		// A value of 5 differs from the default 3, so the key is not at its default.
		assertFalse(store.isDefault("size"));
		List<String> events = new ArrayList<>();
		// Records each change as property:old->new.
		IPropertyChangeListener listener = e -> events.add(e.getProperty() + ":" + e.getOldValue() + "->" + e.getNewValue());
		store.addPropertyChangeListener(listener);

		// Emits size:5->3 and leaves the key at its default.
		store.setToDefault("size");
		assertEquals(3, store.getInt("size"));
		assertTrue(store.isDefault("size"));
		// a key without default: its value is removed, the type's default shows
		store.setToDefault("name");
		assertFalse(store.contains("name"));
		assertEquals("", store.getString("name"));
		store.removePropertyChangeListener(listener);
		assertEquals(List.of("size:5->3", "name:x->null"), events);

		TestHost.drain(); // the store tells the scene on the UI thread
		assertTrue(changed.contains(store));

		// values and defaults stay with their scene
		assertFalse(HostExample.newScene("Other").getStore("Test").contains("ratio"));
		CEModelPreferenceStore loaded = TestHost.reopen(model, dir).getStore("Test");
		// The default 3 is kept through the reopen as well as the value 0.25.
		assertEquals(List.of(0.25, 3), List.of(loaded.getDouble("ratio"), loaded.getDefaultInt("size")));
	}

	@Test
	void viewPreferencesComeFromTheCurrentSceneElseTheGlobalNode() {
		CEModel model = HostExample.newScene("View");
		CEModelProvider provider = CEModelProvider.getDefault();
		// With no current scene, the provider falls back to the global "ceModel" preferences node.
		provider.setCurrentModel(null);
		assertSame(C3DJavaPreferences.get("ceModel").getStore(), provider.getStore());
		assertSame(C3DJavaPreferences.get("ceModel").getBookmarks(), provider.getBookmarks());

		provider.setCurrentModel(model);
		assertSame(model.getStore(CEModel.MODEL_STORE), provider.getStore());
		assertSame(model.getUI().getBookmarks(), provider.getBookmarks());
		C3DBookmarks bookmarks = provider.getBookmarks();
		// Bookmark names are kept newline-separated under "names" in the bookmarks' store.
		provider.getStore(bookmarks).setValue("names", "Top\nSide");
		// Each bookmark's camera state has a store named by the bookmarks class name, "/" and the
		// bookmark name.
		assertSame(model.getStore(C3DBookmarks.class.getName() + "/Top"), provider.getStore(new C3DCameraState(bookmarks, "Top")));
		C3DContext view = new C3DContext(provider);
		// The fresh view's light time, 12, is written into the scene's model store.
		provider.storeViewSettings(view);
		assertEquals(12f, model.getStore(CEModel.MODEL_STORE).getFloat("light.time"));

		// the layers tree shows the scene's bookmarks after its layers
		Object[] children = new CEModelLayersBookmarksProvider().getChildren(model);
		// Children are the scene's layers followed by one bookmarks element as the last entry.
		assertEquals(model.getLayers(), List.of(children).subList(0, children.length - 1));
		assertEquals("[Top, Side]", ((C3DBookmarks) children[children.length - 1]).getAll().toString());
		// Clears the current scene so it does not carry over to other tests.
		provider.setCurrentModel(null);
	}
}
