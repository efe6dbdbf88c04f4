/*
 * Registered layer prototypes and file importers come from the plugin extension registry. Layers
 * are created as fresh instances of a matched prototype's class, and imports are sent to importers
 * by file extension. Importers get their icon when the registry configures them.
 */
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.rcp.ExtensionRegistry;
import org.corebounce.rcp.Log;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;

public class CELayerFactory {

	private static final Log log = Activator.getDefault().log;

	/**
	 * Registered instances act as prototypes: createLayer matches their class names and builds new
	 * objects of that class.
	 */
	private static ExtensionRegistry<CELayer> layers = new ExtensionRegistry<CELayer>(Activator.ID, "ceLayer");

	private static ExtensionRegistry<CEAbstractLayerImporter> importers =
        new ExtensionRegistry<CEAbstractLayerImporter>(Activator.ID, "ceSingleLayerImport") {
			@Override
			protected void configure(String id, CEAbstractLayerImporter importer, IConfigurationElement element) {
				importer.setImage(ImageRegistry.getPluginImageDescriptor(element.getContributor().getName(), element.getAttribute("icon")));
			}
	};

	/**
	 * The extension is lowercased, so "scan.OBJ" gives "obj", and every importer listing "obj"
	 * adds its layers; a file without an extension yields an empty list.
	 */
	public static List<ICEModelProvider> importLayers(CEModel model, IImportParams params, IProgressMonitor monitor) throws Exception {
		List<ICEModelProvider> layers = new ArrayList<ICEModelProvider>();
		String optionFile = (String)params.get("File");
		String extension = TextUtilities.getFileExtensionWithoutDot(optionFile).toLowerCase();
		if (extension.isEmpty())
			return layers;
		for (CEAbstractLayerImporter importer : importers.getRegistry().values()) {
			for (String importerExtension : importer.getExtensions())
				if (importerExtension.equals(extension))
					layers.addAll(importer.importLayers(model, params, monitor));
		}
		return layers;
	}

	/**
	 * Needs an accessible no-argument constructor; on failure it logs and returns null, which
	 * createLayer passes on.
	 */
	private static CELayer newInstance(CELayer layer) {
		try {
			return layer.getClass().newInstance();
		} catch (Exception e) {
			log.severe("Error while creating layer.", e);
			return null;
		}
	}

	public static <T extends CELayer> T createLayer(Class<T> clazz) {
		return (T)createLayer(clazz.getName());
	}

	/**
	 * Matches the exact class name, not subclasses; an unregistered name throws
	 * IllegalArgumentException.
	 */
	public static CELayer createLayer(String className) {
		for (String key : layers.getRegistry().keySet()) {
			CELayer value = layers.getRegistry().get(key);
			if (value.getClass().getName().equals(className))
				return init(CELayerFactory.layers, key, newInstance(value));
		}
		throw new IllegalArgumentException(className + " not registered");
	}

	private static CELayer init(ExtensionRegistry<?> layers, String key, CELayer layer) {
		return layer;
	}

	public static Collection<CELayer> getAllRegistredLayerTypes() {
		return layers.getRegistry().values();
	}

	public static Class<CELayer> getClass(String name) {
		for (CELayer layer : getAllRegistredLayerTypes()) {
			if (layer.getClass().getName().equals(name))
				return (Class<CELayer>)(layer.getClass());
		}
		return null;
	}

	/**
	 * Returns the label of the first registered type that is layerClass or one of its supertypes.
	 */
	public static String getLabelFor(Class<?> layerClass) {
		for (CELayer layer : getAllRegistredLayerTypes())
			if (layer.getClass().isAssignableFrom(layerClass))
				return layer.getLabel();
		return I18N.UNKNOWN_LAYER.value();
	}

	/**
	 * Splits on ";" or ",", so "obj;ply" tries "obj" first; matching is case-sensitive and the
	 * first hit wins.
	 */
	public static CEAbstractLayerImporter getImporter(String extensions) {
		for (String extension : extensions.split("[;,]")) {
			for (CEAbstractLayerImporter importer : importers.getRegistry().values()) {
				for (String importerExtension : importer.getExtensions())
					if (importerExtension.equals(extension))
						return importer;
			}
		}
		return null;
	}

}
