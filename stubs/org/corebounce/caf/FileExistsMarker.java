// Replacement for outside code (org.corebounce.caf): warns on a text field whose path does not resolve to an existing file, written from the plug-in's callers.
package org.corebounce.caf;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public class FileExistsMarker implements VerifyListener {
	private final IPathResolver resolver;

	public FileExistsMarker(IPathResolver resolver) {
		this.resolver = resolver;
	}

	/** Marks the current content of the field. */
	public void init(Text text) {
		mark(text, text.getText());
	}

	@Override
	public void verifyText(VerifyEvent e) {
		if (!e.doit || !(e.widget instanceof Text)) {
			return;
		}
		Text text = (Text) e.widget;
		String old = text.getText();
		mark(text, old.substring(0, e.start) + e.text + old.substring(e.end));
	}

	private void mark(Text text, String path) {
		if (path.trim().isEmpty() || exists(path)) {
			ControlDecorations.removeControlDecoration(text, false);
		} else {
			ControlDecorations.setWarningDecoration(text, "File not found: " + path);
		}
	}

	private boolean exists(String path) {
		try {
			IFile file = resolver.resolve(path);
			return file != null && file.exists();
		} catch (RuntimeException e) {
			return false;
		}
	}
}
