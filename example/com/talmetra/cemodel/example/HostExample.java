package com.talmetra.cemodel.example;

import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cemodel.Activator;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cityengine.editors.CEModelEditorUI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Does the host application's part: starts the platform and the Eclipse workspace, with the plug-ins on the class path
 * as bundles, activates the plug-in, runs the SWT UI thread, opens the scene file named on the command line (or makes a
 * new scene and saves it), hands it the editor and prints its layers.
 */
public class HostExample {
	/** The bundles the host starts, in this order: declarative services, the runtime with its registry, the workspace, the plug-in. */
	private static final List<String> BUNDLES = List.of("org.apache.felix.scr", "org.eclipse.core.contenttype", "org.eclipse.equinox.preferences",
			"org.eclipse.core.jobs", "org.eclipse.equinox.common", "org.eclipse.equinox.registry", "org.eclipse.core.runtime",
			"org.eclipse.core.resources", Activator.ID);
	/** The host runs no workbench: its stand-ins take the place of the bundles the plug-in requires for it. */
	private static final Pattern WORKBENCH = Pattern.compile(",\\s*org\\.eclipse\\.ui\\.(workbench|ide)\\b[^,]*");
	private static Display   display;
	private static Framework framework;

	/** Starts what the host application provides, once; the calling thread becomes the SWT UI thread. */
	public static synchronized Display startHost() {
		if (display == null) {
			display = Display.getDefault();
			try {
				startPlatform();
			} catch (Exception e) {
				throw new IllegalStateException("The host platform does not start", e);
			}
		}
		return display;
	}

	/**
	 * An OSGi framework holding the jars of the class path as bundles (Atomos), whose registry reads their plugin.xml,
	 * and the workspace in the folder -Dosgi.instance.area names (default: cemodel-workspace in the temp folder).
	 */
	private static void startPlatform() throws Exception {
		framework = Atomos.newAtomos(HostExample::withoutWorkbench).newFramework(Map.of(Constants.FRAMEWORK_STORAGE,
				Files.createTempDirectory("host-osgi").toString(), Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
				Atomos.ATOMOS_CONTENT_START, "false", "osgi.instance.area",
				System.getProperty("osgi.instance.area", new File(System.getProperty("java.io.tmpdir"), "cemodel-workspace").getPath())));
		framework.start();
		framework.adapt(FrameworkWiring.class).resolveBundles(null); // the registry reads the plugin.xml of resolved bundles
		for (String name : BUNDLES)
			Stream.of(framework.getBundleContext().getBundles()).filter(b -> name.equals(b.getSymbolicName())).findFirst().orElseThrow().start();
	}

	/** The plug-in's manifest as the host reads it, without the bundles it requires for the workbench; other manifests as they are. */
	private static Optional<Map<String, String>> withoutWorkbench(String location, Map<String, String> headers) {
		if (!Activator.ID.equals(String.valueOf(headers.get(Constants.BUNDLE_SYMBOLICNAME)).split(";")[0]))
			return Optional.empty();
		Map<String, String> result = new HashMap<>(headers);
		result.put(Constants.REQUIRE_BUNDLE, WORKBENCH.matcher(headers.get(Constants.REQUIRE_BUNDLE)).replaceAll(""));
		return Optional.of(result);
	}

	/** A new scene as the host's editor makes it. */
	public static CEModel newScene(String name) {
		startHost();
		CEModel model = CEModelProvider.newCEModel(name);
		model.setUI(new CEModelEditorUI());
		return model;
	}

	/** The file of the workspace project at the local file's folder; the project is made and opened when first asked for. */
	public static IFile workspaceFile(File file) throws CoreException {
		File folder = file.getAbsoluteFile().getParentFile();
		IPath location = Path.fromOSString(folder.getPath());
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(folder.getName());
		if (project.exists() && !location.equals(project.getLocation()))
			project.delete(false, true, null); // the name stood for another folder; its files stay
		if (!project.exists()) {
			IProjectDescription description = project.getWorkspace().newProjectDescription(project.getName());
			description.setLocation(location);
			project.create(description, null);
		}
		project.open(null);
		IFile result = project.getFile(file.getName());
		result.refreshLocal(IResource.DEPTH_ZERO, null);
		return result;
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
			try {
				model = open(new File(args[0]));
			} catch (IOException | CETransactionException e) {
				System.out.println("Cannot open " + args[0] + ": " + e.getMessage());
				stopHost();
				return;
			}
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
		stopHost();
	}

	/** Ends what startHost started, saving the workspace (the platform's threads would keep the program running). */
	private static void stopHost() throws Exception {
		display.dispose();
		framework.stop();
		framework.waitForStop(0);
	}
}
