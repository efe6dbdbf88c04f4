// Replacement for outside code (org.corebounce.adapters): lets the owner configure the text widget created for a property, written from the plug-in's callers.
package org.corebounce.adapters;

import org.corebounce.caf.IAdaptableObject;
import org.eclipse.swt.widgets.Text;

public interface IControlCallback {
	void configure(IAdaptableObject object, String field, Text text);
}
