// Replacement for outside code (org.corebounce.ui): listener for changes of the selected shape-tree objects, written from the plug-in's callers.
package org.corebounce.ui;

import java.util.Set;

public interface ISTObjectsChangedListener {
	void stObjectsChanged(Set<Object> oldObjects, Set<Object> newObjects);
}
