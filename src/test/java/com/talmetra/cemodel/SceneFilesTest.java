package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;
import com.talmetra.cemodel.environment.CEPanoramaLayer;
import com.talmetra.cemodel.example.HostExample;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.util.UUIDGen;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SceneFilesTest {
	/** The smallest layer object another plug-in hands in. */
	@CEContainer
	static class Lot extends AbstractDerivableSource {
		@CEMember
		private UUID uuid = UUIDGen.newUUID();

		Lot(CEModel model) {
			super(model);
		}

		Lot(CEJournal journal) {
			super(journal);
		}

		public UUID getUUID() {
			return uuid;
		}

		public void resetUUID() {
		}

		public IDerivable[] getDerivables(boolean deferred) {
			return null;
		}

		public void setDerivables(IDerivable[] derivables) {
		}

		public void relocate(double dx, double dy, double dz) {
		}

		public boolean isDisposed() {
			return false;
		}
	}

	/** The smallest layer with objects another plug-in hands in. */
	@CEContainer
	static class LotLayer extends CELayer {
		@CEMember
		private List<Lot> lots = new ArrayList<>();

		LotLayer() {
			super("Lots");
		}

		LotLayer(CEJournal journal) {
			super(journal);
		}

		@SuppressWarnings("unchecked")
		protected void modifyNoUpdate(Collection<? extends ICELayerObject> add, Collection<? extends ICELayerObject> remove, boolean update) {
			if (add != null)
				lots.addAll((Collection<Lot>) add);
			if (remove != null)
				lots.removeAll(remove);
		}

		public Collection<? extends ICELayerObject> getLayerObjects(boolean visibleOnly) {
			return lots;
		}

		public Image getTypeImage(ITypeLabelProvider.ImageSize size) {
			return null;
		}

		public ImageDescriptor getImageDescriptor(Object object) {
			return null;
		}

		public void relocate(double dx, double dy, double dz) {
		}
	}

	@TempDir
	File dir;

	private static List<String> describe(CEModel model) {
		return model.getLayers().stream().map(l -> l.getClass().getSimpleName() + " " + l.getUUID() + " " + l.getLabel() + " " + l.isVisible()).toList();
	}

	private File save(CEModel model) throws Exception {
		File file = new File(dir, "scene.cej");
		HostExample.save(model, file);
		return file;
	}

	@Test
	void sceneSavedClosedAndOpenedHoldsWhatWasSaved() throws Exception {
		CEModelProvider provider = CEModelProvider.getDefault();
		CEModel model = HostExample.newScene("Saved");
		Lot lot = new Lot(model);
		model.addLayer(new LotLayer()).modify(List.of(lot), null, false);
		model.getLayers().get(0).setLabel("My guides");
		model.getTypedLayers(CEPanoramaLayer.class).get(0).setVisible(false);
		model.getStore("Test").setValue("answer", 42);
		model.putData(SceneFilesTest.class, "entry", Map.of("ids", new UUID[] { lot.getUUID() }, "count", 3L));
		model.getAttributeMap().put(lot, "height", 12.5);
		model.getSelectionSets().add(new CESelectionSet(model, "Set 1", new Object[] { lot }));
		File file = save(model);
		List<String> layers = describe(model);
		String version = provider.getSavedVersionString(model);
		provider.closeDocument(model);
		assertTrue(model.isDisposed());

		CEModel loaded = HostExample.open(file);
		assertNotSame(model, loaded);
		assertEquals(layers, describe(loaded));
		assertEquals(42, loaded.getStore("Test").getInt("answer"));
		Map<String, Object> entry = loaded.getData(SceneFilesTest.class, "entry");
		assertArrayEquals(new UUID[] { lot.getUUID() }, (UUID[]) entry.get("ids"));
		assertEquals(3L, entry.get("count"));
		ICELayerObject loadedLot = loaded.findObject(lot.getUUID());
		assertEquals(12.5, loaded.getAttributeMap().getFloat(loadedLot, "height"));
		assertEquals("Set 1", loaded.getSelectionSets().first().getName());
		assertEquals(List.of(loadedLot), loaded.getSelectionSets().first().getObjects());
		assertEquals(version, provider.getSavedVersionString(loaded));
		assertArrayEquals(new int[] { 10, 1 }, CEModelProvider.readVersion(file));
		provider.closeDocument(loaded);
		assertTrue(loaded.isDisposed());
	}

	@Test
	void damagedSceneFileEndsInAnException() throws Exception {
		byte[] bytes = Files.readAllBytes(save(HostExample.newScene("Saved")).toPath());
		File text = new File(dir, "text.cej"), truncated = new File(dir, "truncated.cej");
		Files.writeString(text.toPath(), "not a scene");
		Files.write(truncated.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
		assertThrows(CETransactionException.class, () -> CEModelProvider.loadFromFile(text, null));
		assertThrows(CETransactionException.class, () -> CEModelProvider.loadFromFile(truncated, null));
	}

	@Test
	void storedMemberTheClassNoLongerHasReachesItsLegacyHandler() throws Exception {
		CEModel model = HostExample.newScene("Saved");
		List<String> layers = describe(model);
		byte[] bytes = Files.readAllBytes(save(model).toPath());
		// the scene's layer list under a name CEModel no longer has, as in an older file: CEModel.handle takes the layers
		byte[] name = "layers".getBytes(StandardCharsets.UTF_16BE);
		for (int i = 0; i + name.length <= bytes.length; i++)
			if (Arrays.equals(bytes, i, i + name.length, name, 0, name.length))
				bytes[i + 1] = 'L';
		File legacy = new File(dir, "legacy.cej");
		Files.write(legacy.toPath(), bytes);
		assertEquals(layers, describe(CEModelProvider.loadFromFile(legacy, null)));
	}
}
