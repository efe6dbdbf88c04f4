/*
 * Creating a scene starts the host, so the extension registry holds what this test's plugin.xml
 * declares. The test looks up a layer class by name, creates layers by class and by name, and
 * finds the importer by file extension. It also checks that importLayers hands the file parameter
 * to the matching importer and gives an empty list when no importer matches.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talmetra.cemodel.example.HostExample;
import com.talmetra.coords.CoordSys;

import java.util.HashMap;
import java.util.List;

import org.corebounce.collections.Tuple2;
import org.corebounce.io.XFile;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.jupiter.api.Test;

/** The layer types and importers that other plug-ins contribute (this test's plugin.xml). */
class CELayerFactoryTest {

	public static class TestImporter extends CEAbstractLayerImporter {
		public TestImporter() {
			// The name this importer is known by.
			super("Test data");
		}

		@Override
		public List<? extends ICEModelProvider> importLayers(CEModel model, IImportParams params, IProgressMonitor monitor) {
			CELayer layer = CELayerFactory.createLayer(TestLayer.class);
			// The file parameter becomes the layer's label, so the test can tell which file was
			// imported.
			layer.setLabel((String) params.get(IImportParams.IMPORT_PARAM_FILE));
			return List.of(layer);
		}

		@Override
		public String[] getExtensions() {
			// Lowercase and without a dot, yet "data/roads.TST" is imported below, so extensions
			// are matched without regard to case.
			return new String[] { "tst" };
		}
	}

	/**
	 * Only the map entries are used; the bounding box and file getters give null.
	 */
	static class Params extends HashMap<String, Object> implements IImportParams {
		@Override
		public Tuple2<C3DBoundingBox, CoordSys> getBoundingBoxAndCoordSys() {
			return null;
		}

		@Override
		public XFile getFile() {
			return null;
		}
	}

	@Test
	void layerTypesAndImportersComeFromTheRegistry() throws Exception {
		CEModel model = HostExample.newScene("Registry");
		assertEquals(TestLayer.class, CELayerFactory.getClass(TestLayer.class.getName()));
		CELayer created = CELayerFactory.createLayer(TestLayer.class);
		// The registered types list does not hold layers created from them.
		assertFalse(CELayerFactory.getAllRegistredLayerTypes().contains(created));
		assertThrows(IllegalArgumentException.class, () -> CELayerFactory.createLayer("no.such.Layer"));

		// A list of extensions separated by semicolons finds the importer of any one of them;
		// "obj" alone has none.
		assertInstanceOf(TestImporter.class, CELayerFactory.getImporter("obj;tst"));
		assertNull(CELayerFactory.getImporter("obj"));
		Params params = new Params();
		params.put(IImportParams.IMPORT_PARAM_FILE, "data/roads.TST");
		List<ICEModelProvider> imported = CELayerFactory.importLayers(model, params, null);
		assertEquals("data/roads.TST", ((CELayer) imported.get(0)).getLabel());
		params.put(IImportParams.IMPORT_PARAM_FILE, "data/roads");
		// A file with no extension gives an empty list, not an exception.
		assertEquals(List.of(), CELayerFactory.importLayers(model, params, null));
	}
}
