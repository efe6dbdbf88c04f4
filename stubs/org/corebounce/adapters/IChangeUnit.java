// Replacement for outside code (org.corebounce.adapters): receiver of the changes a ChangeCore collects, written from the plug-in's callers.
package org.corebounce.adapters;

import java.util.Collection;

public interface IChangeUnit<T> {
	/**
	 * A change of the given kind happened to <code>objects</code> in <code>container</code>.
	 *
	 * @return true if the unit wants {@link #commitChanges()} at the next flush
	 */
	boolean addChange(ChangeCore.Change change, T model, Object container, Collection<?> objects);

	void commitChanges();
}
