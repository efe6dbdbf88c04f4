// Replacement for outside code (org.corebounce.caf): provides the type icon of an element, written from the plug-in's callers.
package org.corebounce.caf;

import org.eclipse.swt.graphics.Image;

public interface ITypeLabelProvider {
	enum ImageSize {
		SMALL_16x16
	}

	Image getTypeImage(ImageSize size);
}
