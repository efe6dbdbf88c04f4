// Replacement for outside code (org.corebounce.caf): workbench element that belongs to a model, written from the plug-in's callers.
package org.corebounce.caf;

import org.eclipse.ui.model.IWorkbenchAdapter;

public interface IModelProvider<T> extends IWorkbenchAdapter {
	T getModel();

	default String getLabel() {
		return getLabel(this);
	}
}
