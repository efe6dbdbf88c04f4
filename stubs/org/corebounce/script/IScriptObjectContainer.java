// Replacement for outside code (org.corebounce.script): container whose objects scripts can iterate and whose file paths it resolves, written from the plug-in's callers.
package org.corebounce.script;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;

public interface IScriptObjectContainer<T> {
	Iterator<T> scriptObjectIterator();

	/** The workspace file a path names; containers whose scripts name files override it. */
	default IFile resolve(String path) {
		return null;
	}
}
