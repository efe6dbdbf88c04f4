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

	public static void main(String[] args) {
		Display display = Display.getDefault(); // this thread is the SWT UI thread from here on
		new Activator();
		CEModel model = CEModelProvider.newCEModel(args.length > 0 ? args[0] : "Example");
		model.setUI(new CEModelEditorUI());
		System.out.println("Scene " + model.getLabel() + ":");
		for (CELayer layer : model.getLayers())
			System.out.println("  " + layer.getLabel() + " (" + layer.getClass().getSimpleName() + ")");
		while (display.readAndDispatch()) {
			// run what the model scheduled asynchronously
		}
		display.dispose();
	}
}
