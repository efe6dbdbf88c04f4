// Replacement for outside code (org.corebounce.caf): shows/removes a JFace warning decoration on a text field, written from the plug-in's callers.
package org.corebounce.caf;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

public final class ControlDecorations {
	private static final String KEY = ControlDecorations.class.getName();

	private ControlDecorations() {
	}

	public static void setWarningDecoration(Text text, String message) {
		ControlDecoration d = (ControlDecoration) text.getData(KEY);
		if (d == null) {
			d = new ControlDecoration(text, SWT.LEFT | SWT.TOP);
			text.setData(KEY, d);
		}
		d.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_WARNING).getImage());
		d.setDescriptionText(message);
		d.show();
	}

	/** Hides the decoration; <code>dispose</code> also releases it. */
	public static void removeControlDecoration(Text text, boolean dispose) {
		ControlDecoration d = (ControlDecoration) text.getData(KEY);
		if (d == null) {
			return;
		}
		d.hide();
		if (dispose) {
			d.dispose();
			text.setData(KEY, null);
		}
	}
}
