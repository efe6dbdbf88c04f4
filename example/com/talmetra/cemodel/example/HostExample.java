package com.talmetra.cemodel.example;

import com.talmetra.cemodel.Activator;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cityengine.editors.CEModelEditorUI;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.eclipse.core.internal.runtime.AdapterManager;
import org.eclipse.core.internal.runtime.IAdapterFactoryExt;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Does the host application's part: starts the platform with the extension registry of the plug-ins on the class
 * path, activates the plug-in, runs the SWT UI thread, opens the scene file named on the command line (or makes a new
 * scene and saves it), hands it the editor and prints its layers.
 */
public class HostExample {
	private static Display display;
	private static final Map<File, IFile> workspaceFiles = new HashMap<>();

	/** Starts what the host application provides, once; the calling thread becomes the SWT UI thread. */
	public static synchronized Display startHost() {
		if (display == null) {
			display = Display.getDefault();
			try {
				startPlatform();
			} catch (Exception e) {
				throw new IllegalStateException("The host platform does not start", e);
			}
			new Activator();
		}
		return display;
	}

	/** An embedded OSGi framework for the platform, and a registry holding the plugin.xml of every bundle on the class path. */
	private static void startPlatform() throws Exception {
		Framework framework = new EquinoxFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE,
				Files.createTempDirectory("host-osgi").toString(), Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		InternalPlatform.getDefault().start(framework.getBundleContext());

		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		for (URL pluginXml : Collections.list(HostExample.class.getClassLoader().getResources("plugin.xml"))) {
			String name;
			try (InputStream in = new URL(pluginXml.toString().replaceFirst("plugin\\.xml$", "META-INF/MANIFEST.MF")).openStream()) {
				name = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME).split(";")[0].trim();
			}
			try (InputStream in = pluginXml.openStream()) {
				registry.addContribution(in, ContributorFactorySimple.createContributor(name), false, name, null, token);
			}
		}
		// the adapter factories the plug-ins declare, created when first asked for
		for (IConfigurationElement factory : registry.getConfigurationElementsFor("org.eclipse.core.runtime.adapters"))
			AdapterManager.getDefault().registerFactory(new DeclaredAdapterFactory(factory), factory.getAttribute("adaptableType"));
	}

	private static final class DeclaredAdapterFactory implements IAdapterFactory, IAdapterFactoryExt {
		private final IConfigurationElement element;
		private IAdapterFactory             factory;

		DeclaredAdapterFactory(IConfigurationElement element) {
			this.element = element;
		}

		@Override
		public synchronized IAdapterFactory loadFactory(boolean force) {
			if (factory == null) {
				try {
					factory = (IAdapterFactory) element.createExecutableExtension("class");
				} catch (CoreException e) {
					throw new IllegalStateException(e);
				}
			}
			return factory;
		}

		@Override
		public String[] getAdapterNames() {
			return Stream.of(element.getChildren("adapter")).map(a -> a.getAttribute("type")).toArray(String[]::new);
		}

		@Override
		public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
			return loadFactory(true).getAdapter(adaptableObject, adapterType);
		}

		@Override
		public Class<?>[] getAdapterList() {
			return loadFactory(true).getAdapterList();
		}
	}

	/** A new scene as the host's editor makes it. */
	public static CEModel newScene(String name) {
		startHost();
		CEModel model = CEModelProvider.newCEModel(name);
		model.setUI(new CEModelEditorUI());
		return model;
	}

	/**
	 * The workspace file of a local file, answering what the scene's save and open path asks of it (its name and
	 * location); the host runs no Eclipse workspace.
	 */
	public static synchronized IFile workspaceFile(File file) {
		return workspaceFiles.computeIfAbsent(file.getAbsoluteFile(), f -> (IFile) Proxy.newProxyInstance(
				IFile.class.getClassLoader(), new Class<?>[] { IFile.class }, (proxy, method, args) -> switch (method.getName()) {
				case "getName" -> f.getName();
				case "getLocation", "getFullPath" -> Path.fromOSString(f.getPath());
				case "equals" -> proxy == args[0];
				case "hashCode" -> f.hashCode();
				case "toString" -> f.getPath();
				default -> null;
				}));
	}

	/** Saves the scene to file as the host's "Save As" does. */
	public static void save(CEModel model, File file) throws Exception {
		CEModelProvider.getDefault().storeDocument(workspaceFile(file), model);
	}

	/** Opens a scene file as the host's editor does. */
	public static CEModel open(File file) throws Exception {
		startHost();
		CEModel model = CEModelProvider.getDefault().getDocument(workspaceFile(file), null);
		model.setUI(new CEModelEditorUI());
		return model;
	}

	public static void main(String[] args) throws Exception {
		CEModel model;
		if (args.length > 0) {
			model = open(new File(args[0]));
		} else {
			model = newScene("Example");
			save(model, new File("Example" + CEModelProvider.CEJ_WITH_DOT));
			System.out.println("Saved Example" + CEModelProvider.CEJ_WITH_DOT);
		}
		System.out.println("Scene " + model.getLabel() + ":");
		for (CELayer layer : model.getLayers())
			System.out.println("  " + layer.getLabel() + " (" + layer.getClass().getSimpleName() + ")");
		while (display.readAndDispatch()) {
			// run what the model scheduled asynchronously
		}
		display.dispose();
	}
}
