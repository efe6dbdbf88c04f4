package com.talmetra.cemodel.example;

import com.talmetra.cemodel.Activator;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cityengine.editors.CEModelEditorUI;

import org.eclipse.swt.widgets.Display;

/**
 * Does the host application's part: activates the plug-in, runs the SWT UI thread, makes a scene, hands it the
 * editor and prints its layers.
 */
public class HostExample {
	private static Display display;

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

	public static void main(String[] args) {
		CEModel model = newScene(args.length > 0 ? args[0] : "Example");
		System.out.println("Scene " + model.getLabel() + ":");
		for (CELayer layer : model.getLayers())
			System.out.println("  " + layer.getLabel() + " (" + layer.getClass().getSimpleName() + ")");
		while (display.readAndDispatch()) {
			// run what the model scheduled asynchronously
		}
		display.dispose();
	}
}
