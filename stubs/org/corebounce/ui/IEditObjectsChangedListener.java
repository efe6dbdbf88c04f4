// Replacement for outside code (org.corebounce.ui): listener for changes of the object being edited, written from the plug-in's callers.
package org.corebounce.ui;

public interface IEditObjectsChangedListener {
	enum EditObjectMode {
		NONE, INSPECT, LOCALEDITS
	}

	void editObjectChanged(Object oldEditObject, EditObjectMode oldMode, Object newEditObject, EditObjectMode newMode);
}
