// Replacement for outside code (org.corebounce.ui): per-column foreground colours of a table row, written from the plug-in's callers.
package org.corebounce.ui;

import org.eclipse.swt.graphics.Color;

public interface IColorTable {
	Color getForeground(int columnIndex);

	void setForeground(Color color, int columnIndex);
}
