/*
 * Tests scene persistence through TestHost.reopen. Layers, compared by class, UUID, label and
 * visibility, come back as saved, along with data put under a class and key, the saved version
 * string, and the version written into the .cej file. A file replaced by text ends in
 * CETransactionException. A stored member under an old name still yields the layers.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cemodel.example.HostExample;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SceneFilesTest {
	@TempDir
	Path dir;

	private static List<String> describe(CEModel model) {
		// Reopened layers are new objects, so scenes are compared by these text lines, one per
		// layer.
		return model.getLayers().stream().map(l -> l.getClass().getSimpleName() + " " + l.getUUID() + " " + l.getLabel() + " " + l.isVisible()).toList();
	}

	@Test
	void sceneSavedClosedAndOpenedHoldsWhatWasSaved() throws Exception {
		CEModelProvider provider = CEModelProvider.getDefault();
		CEModel model = HostExample.newScene("Saved");
		AttributeTestObject lot = new AttributeTestObject(model);
		HandedInLayers.addLayer(model, lot);
		model.getLayers().get(0).setLabel("My guides");
		// A UUID array and a Long under the test class and "entry", read back afterwards with
		// their types.
		model.putData(SceneFilesTest.class, "entry", Map.of("ids", new UUID[] { lot.getUUID() }, "count", 3L));
		List<String> layers = describe(model);
		String version = provider.getSavedVersionString(model);

		CEModel loaded = TestHost.reopen(model, dir);
		// Reopening disposes the scene it started from.
		assertTrue(model.isDisposed());
		assertEquals(layers, describe(loaded));
		Map<String, Object> entry = loaded.getData(SceneFilesTest.class, "entry");
		assertArrayEquals(new UUID[] { lot.getUUID() }, (UUID[]) entry.get("ids"));
		assertEquals(3L, entry.get("count"));
		assertEquals(version, provider.getSavedVersionString(loaded));
		// The saved file's header reads as version 10.1.
		assertArrayEquals(new int[] { 10, 1 }, CEModelProvider.readVersion(dir.resolve("Saved.cej").toFile()));
	}

	@Test
	void damagedSceneFileEndsInAnException() {
		// The third argument rewrites the saved bytes before they are loaded.
		assertThrows(CETransactionException.class, () -> TestHost.reopen(HostExample.newScene("Text"), dir, bytes -> "not a scene".getBytes()));
	}

	@Test
	void storedMemberTheClassNoLongerHasReachesItsLegacyHandler() throws Exception {
		CEModel model = HostExample.newScene("Saved");
		// Taken before the reopen, since reopening disposes this scene.
		List<String> layers = describe(model);
		// the scene's layer list under a name CEModel no longer has, as in an older file: CEModel.handle takes the layers
		assertEquals(layers, describe(TestHost.reopen(model, dir, TestHost.replace("layers", "Layers"))));
	}
}
