// Replacement for outside code (org.corebounce.rcp): shared SWT colours per RGB and the dark-theme query, written from the plug-in's callers.
package org.corebounce.rcp;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public final class ColorRegistry {
	private static final Map<RGB, Color> COLORS = new HashMap<>();

	private ColorRegistry() {
	}

	public static synchronized Color getSWTColor(RGB rgb) {
		return COLORS.computeIfAbsent(rgb, Color::new);
	}

	public static boolean isDarkTheme() {
		try {
			if (Display.isSystemDarkTheme())
				return true;
			Display display = Display.getCurrent();
			if (display == null)
				return false;
			RGB bg = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND).getRGB();
			return 0.299 * bg.red + 0.587 * bg.green + 0.114 * bg.blue < 128;
		} catch (Throwable t) {
			// no native SWT available
			return false;
		}
	}
}
