package com.talmetra.cemodel;

import com.talmetra.cemodel.example.HostExample;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Plays the host's user: answers the dialogs the code under test opens, saves and reopens scenes. */
final class TestHost {
	private TestHost() {
	}

	/** Saves the scene to a file in the folder, closes it and opens the file again. */
	static CEModel reopen(CEModel model, Path folder) throws Exception {
		File file = folder.resolve(model.getLabel() + CEModelProvider.CEJ_WITH_DOT).toFile();
		HostExample.save(model, file);
		CEModelProvider.getDefault().closeDocument(model);
		return HostExample.open(file);
	}

	/** Hands the next dialog that opens to the user. */
	static void answer(Consumer<Shell> user) {
		Display display = Display.getCurrent();
		display.asyncExec(() -> {
			Shell[] shells = display.getShells();
			user.accept(shells[shells.length - 1]);
		});
	}

	/** The dialog's first text field. */
	static Text text(Composite parent) {
		for (Control c : parent.getChildren()) {
			Text t = c instanceof Text ? (Text) c : c instanceof Composite ? text((Composite) c) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	/** Presses the dialog's OK (default) button; false if it is disabled. */
	static boolean ok(Shell shell) {
		if (!shell.getDefaultButton().isEnabled())
			return false;
		shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
		return true;
	}

	/** Runs what was scheduled on the SWT thread. */
	static void drain() {
		while (Display.getCurrent().readAndDispatch()) {
			// dispatch
		}
	}
}
