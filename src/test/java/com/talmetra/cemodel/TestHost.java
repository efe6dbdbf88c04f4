package com.talmetra.cemodel;

import com.talmetra.cemodel.example.HostExample;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/** Plays the host's user: answers the dialogs the code under test opens, saves and reopens scenes. */
public final class TestHost {
	private TestHost() {
	}

	/** Saves the scene to a file in the folder, closes it and opens the file again. */
	public static CEModel reopen(CEModel model, Path folder) throws Exception {
		return reopen(model, folder, bytes -> bytes);
	}

	/** Saves the scene to a file in the folder, closes it, lets <code>edit</code> change the file's bytes and opens it again. */
	public static CEModel reopen(CEModel model, Path folder, UnaryOperator<byte[]> edit) throws Exception {
		// The file is named after the label, with the .cej extension.
		File file = folder.resolve(model.getLabel() + CEModelProvider.CEJ_WITH_DOT).toFile();
		HostExample.save(model, file);
		CEModelProvider.getDefault().closeDocument(model);
		Files.write(file.toPath(), edit.apply(Files.readAllBytes(file.toPath())));
		return HostExample.open(file);
	}

	/** An edit writing <code>to</code> over each <code>from</code> of the same length, as the journal writes names. */
	public static UnaryOperator<byte[]> replace(String from, String to) {
		// The journal writes names as UTF-16BE. Only a replacement of equal length keeps the
		// layout; a shorter one leaves the tail of from in place.
		byte[] f = from.getBytes(StandardCharsets.UTF_16BE), t = to.getBytes(StandardCharsets.UTF_16BE);
		return bytes -> {
			// Scanning goes on after a match, so every occurrence is overwritten in place.
			for (int i = 0; i + f.length <= bytes.length; i++)
				if (Arrays.equals(bytes, i, i + f.length, f, 0, f.length))
					System.arraycopy(t, 0, bytes, i, t.length);
			return bytes;
		};
	}

	/** Hands the next dialog that opens to the user; a user that fails closes it, so that the test ends. */
	public static void answer(Consumer<Shell> user) {
		Display display = HostExample.startHost();
		// This runs once the event loop turns, after the code under test has opened its dialog.
		// The newest shell is taken as that dialog.
		display.asyncExec(() -> {
			Shell[] shells = display.getShells();
			Shell shell = shells[shells.length - 1];
			try {
				user.accept(shell);
			} catch (RuntimeException | Error e) {
				shell.close();
				throw e;
			}
		});
	}

	/** The first control of the type in the dialog, a button only with the given text (if not null). */
	public static <T extends Control> T find(Control control, Class<T> type, String text) {
		// With a text given, the match is cast to Button, so type must then be Button or a
		// subclass of it.
		if (type.isInstance(control) && (text == null || text.equals(((Button) control).getText())))
			return type.cast(control);
		// The search is depth-first, so it returns the first match in child order.
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Presses the dialog's OK (default) button; false if it is disabled. */
	public static boolean ok(Shell shell) {
		if (!shell.getDefaultButton().isEnabled())
			return false;
		shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
		return true;
	}

	/** Runs what was scheduled on the SWT thread. */
	public static void drain() {
		// readAndDispatch returns false once nothing is queued.
		while (HostExample.startHost().readAndDispatch()) {
			// dispatch
		}
	}
}
