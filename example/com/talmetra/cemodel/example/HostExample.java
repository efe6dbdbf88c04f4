package com.talmetra.cemodel.example;

import com.talmetra.cemodel.Activator;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cityengine.editors.CEModelEditorUI;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Display;

/**
 * Does the host application's part: activates the plug-in, runs the SWT UI thread, opens the scene file named on the
 * command line (or makes a new scene and saves it), hands it the editor and prints its layers.
 */
public class HostExample {
	private static Display display;
	private static final Map<File, IFile> workspaceFiles = new HashMap<>();

	/** Starts what the host application provides, once; the calling thread becomes the SWT UI thread. */
	public static synchronized Display startHost() {
		if (display == null) {
			display = Display.getDefault();
			new Activator();
		}
		return display;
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
