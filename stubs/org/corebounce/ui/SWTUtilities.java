// Replacement for outside code (org.corebounce.ui): small SWT helpers (colours, grid columns, focus, progress with repaint), written from the plug-in's callers.
package org.corebounce.ui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;

public final class SWTUtilities {
	public static final Color BLACK = new Color(0, 0, 0);
	public static final Color WHITE = new Color(255, 255, 255);
	public static final Color DARK_GRAY = new Color(128, 128, 128);

	private SWTUtilities() {
	}

	/** Number of columns of the composite's grid layout, 1 for other layouts. */
	public static int getNumberOfColumns(Composite composite) {
		Layout layout = composite.getLayout();
		return layout instanceof GridLayout ? ((GridLayout) layout).numColumns : 1;
	}

	/** Black or white, whichever reads better on the given background. */
	public static Color getTextColor(Color background) {
		RGB rgb = background.getRGB();
		double luminance = 0.299 * rgb.red + 0.587 * rgb.green + 0.114 * rgb.blue;
		return luminance > 128 ? BLACK : WHITE;
	}

	/** Takes the keyboard focus away from the focused control (so pending edits are committed) by giving it to its shell. */
	public static void removeFocus() {
		Display display = Display.getCurrent();
		if (display == null)
			return;
		Control focus = display.getFocusControl();
		if (focus != null && !focus.isDisposed())
			focus.getShell().forceFocus();
	}

	/** Reports work and, on the UI thread, lets pending paints through so progress shows. */
	public static void workedAndRedraw(IProgressMonitor monitor, int work) {
		if (monitor != null)
			monitor.worked(work);
		Display display = Display.getCurrent();
		if (display != null && !display.isDisposed())
			display.update();
	}
}
