// Replacement for outside code (org.corebounce.caf): object that names the objects associated with it, written from the plug-in's callers.
package org.corebounce.caf;

import org.corebounce.collections.IdentityHashSet;

public interface IAssociatedObjectProvider {
	/** Adds the associated objects to <code>result</code>. */
	void getAssociatedObjects(IdentityHashSet<Object> result);
}
